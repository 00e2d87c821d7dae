package com.raldedor.mobilemonitor.stubs

import org.junit.runner.notification.RunListener

/** Surefire listener: puts the Keystore stand-in in place before any test or the start runs, as a device has it. */
class InstallKeyStore : RunListener() {
    init { AndroidKeyStoreProvider.install() }
}
