#!/usr/bin/env python3
"""STAND-IN for the backup vault server that BackupManager posts to (outside code, not in this repo).

It takes POST <any path> with "Authorization: Bearer <token>", stores the body (the encrypted .mmenc
blob) under --dir and answers 201; a missing or wrong token gets 401. Loopback only.
    python3 stubs/vault.py --port 8787 --token SEGREDO --dir target/vault
The first line it prints is "listening on <port>" (--port 0 picks a free port).
"""
import argparse, os, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ap = argparse.ArgumentParser()
ap.add_argument('--port', type=int, default=8787)
ap.add_argument('--token', required=True)
ap.add_argument('--dir', default='vault')
args = ap.parse_args()
os.makedirs(args.dir, exist_ok=True)


class Vault(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.headers.get('Authorization') != 'Bearer ' + args.token:
            self.send_response(401)
        else:
            device = ''.join(c for c in self.headers.get('X-Device-Id', 'device') if c.isalnum() or c == '-')
            name = '%s-%d.mmenc' % (device, time.time_ns())
            with open(os.path.join(args.dir, name), 'wb') as f:
                f.write(body)
            self.send_response(201)
        self.send_header('Content-Length', '0')
        self.end_headers()


server = ThreadingHTTPServer(('127.0.0.1', args.port), Vault)
print('listening on %d' % server.server_address[1], flush=True)
server.serve_forever()
