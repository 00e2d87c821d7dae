// Run by gmavenplus-plugin in generate-sources (variables bound: project, log, session).
// 1. Unpacks every AAR dependency into target/aars/<group>_<artifact>/ and swaps the artifact's file for its
//    classes.jar, so kotlinc, javac and Surefire find the classes (Maven itself never puts an AAR on a class path).
// 2. Runs Debian's aapt over src/main/AndroidManifest.xml + src/main/res + every AAR's res/: writes R.java for the
//    app package and for each library package (same ids), and the resource apk target/resources.ap_.
// 3. Writes com/android/tools/test_config.properties so Robolectric (binary resources) finds manifest and apk.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import javax.xml.parsers.DocumentBuilderFactory

def packageOf = { File f -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).documentElement.getAttribute('package') }

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def onClassPath = new DefaultArtifactHandler('jar')
onClassPath.extension = 'jar'
onClassPath.language = 'java'
onClassPath.addedToClasspath = true

// Debian's aapt is Android 10's aapt 1: it rejects <id name=".."/> (written by newer aapt2-era AARs) and it knows no
// android:lStar (API 31, missing from Debian's API 29 framework-res), which androidx.core's ColorStateListItem names.
def fixForAapt1(String xml) {
    xml.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
       .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
}

def mergeJars(List<File> jars, File out) {
    def seen = [] as Set
    new java.util.zip.ZipOutputStream(out.newOutputStream()).withCloseable { zos ->
        jars.each { j ->
            new ZipFile(j).withCloseable { z ->
                z.entries().each { e ->
                    if (!e.directory && seen.add(e.name)) {
                        zos.putNextEntry(new java.util.zip.ZipEntry(e.name))
                        z.getInputStream(e).withCloseable { zos << it }
                        zos.closeEntry()
                    }
                }
            }
        }
    }
}

def libs = []   // [package, resDir]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, '.from')
    if (!stamp.exists() || stamp.text != a.file.path) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                def n = e.name
                if (!e.directory && (n == 'classes.jar' || n == 'AndroidManifest.xml' || n.startsWith('res/')
                        || (n.startsWith('libs/') && n.endsWith('.jar')))) {
                    def f = new File(dir, n)
                    f.parentFile.mkdirs()
                    z.getInputStream(e).withCloseable { f.bytes = it.bytes }
                    if (n ==~ /res\/values[^\/]*\/[^\/]+\.xml/) f.text = fixForAapt1(f.text)
                }
            }
        }
        def libJars = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
        if (libJars) mergeJars([new File(dir, 'classes.jar')] + libJars, new File(dir, 'classes-and-libs.jar'))
        stamp.text = a.file.path
    }
    def merged = new File(dir, 'classes-and-libs.jar')
    a.file = merged.exists() ? merged : new File(dir, 'classes.jar')
    a.artifactHandler = onClassPath
    def m = new File(dir, 'AndroidManifest.xml')
    def pkg = m.exists() ? packageOf(m) : ''
    if (pkg) libs << [pkg, new File(dir, 'res')]
}

def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
if (!manifest.exists()) {
    log.warn("No ${manifest}: aapt step skipped (no R class, no resource apk)")
    return
}
def appPackage = packageOf(manifest)
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest.path, '-I', project.properties['android.framework.res'],
           '-J', rDir.path, '-F', apk.path]
def appRes = new File(project.basedir, 'src/main/res')
if (appRes.isDirectory()) cmd += ['-S', appRes.path]          // first -S wins over later ones
libs.each { if (it[1].isDirectory()) cmd += ['-S', it[1].path] }
def extra = libs.collect { it[0] }.unique() - [appPackage]
if (extra) cmd += ['--extra-packages', extra.join(':')]
log.info("aapt: ${libs.size()} library packages, ${libs.count { it[1].isDirectory() }} library res dirs")
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = proc.inputStream.text
if (proc.waitFor() != 0) {
    throw new org.apache.maven.plugin.MojoExecutionException("aapt failed:\n" + out)
}
if (out.trim()) log.info(out.trim())
// androidx.core's code reads R.styleable.ColorStateListItem_android_lStar: alias it to the app-namespace lStar index
rDir.eachFileRecurse { f ->
    if (f.name == 'R.java') {
        f.text = f.text.replaceAll(/(?m)^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);/,
                '$0\n$1public static $2int ColorStateListItem_android_lStar = $3;')
    }
}
project.addCompileSourceRoot(rDir.path)

def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = manifest.absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_custom_package'] = appPackage
cfg.withWriter { props.store(it, 'written by build/android.groovy') }

// 4. The stand-in for SQLCipher's native library: an empty shared object that System.loadLibrary("sqlcipher")
//    can load (the database itself goes through stubs/java/net/zetetic/database/sqlcipher).
def nativeDir = new File(target, 'native')
nativeDir.mkdirs()
def gcc = new ProcessBuilder(['gcc', '-shared', '-fPIC', '-x', 'c', '/dev/null', '-o', new File(nativeDir, 'libsqlcipher.so').path])
        .redirectErrorStream(true).start()
def gccOut = gcc.inputStream.text
if (gcc.waitFor() != 0) throw new org.apache.maven.plugin.MojoExecutionException("gcc failed:\n" + gccOut)
