// Runs inside Maven (gmavenplus, phase generate-sources); `project` is the MavenProject.
// 1. Unzips every dependency of type aar into target/aar/<group>/<artifact>-<version>/ and points
//    the artifact at its classes.jar with a class-path handler, so kotlinc, javac and
//    Surefire see AAR classes like jars, in this same Maven run.
// 2. Runs Debian's aapt (1) over the app's res/ plus every library's res/: writes the
//    resources .ap_ that Robolectric loads, and R.java for each library package
//    (the app's own R.java is hand-written, so aapt's copy of it is deleted).
// 3. Writes com/android/tools/test_config.properties for Robolectric.
// 4. Copies src/main/java, less the pom's `sources.excluded` list, and each stubs/ folder but those
//    the pom names in `stubs.test`, to target/src-included: the main source root kotlinc and javac read;
//    and src/test/java, less the list's `test/` entries, with those stubs/ folders to target/test-included.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def log = { String s -> println "[android] " + s }
def basedir = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')

def handler = new DefaultArtifactHandler('aar')
handler.extension = 'aar'
handler.language = 'java'
handler.addedToClasspath = true

int maxApi = (project.properties['android.framework.res.api'] ?: '29') as int
def unzip = { File zip, File dest ->
    def zf = new ZipFile(zip)
    try {
        zf.entries().each { e ->
            def n = e.name
            if (e.isDirectory()) return
            if (!(n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt' ||
                  n.startsWith('res/') || n.startsWith('libs/') || n.startsWith('assets/'))) return
            // framework-res.apk is Android 10 (API 29): resources for -v30 and up may name
            // framework resources it lacks (@android:color/system_*), so they are left out;
            // the libraries checked define the same names without the qualifier too.
            def v = (n =~ /^res\/[^\/]*-v(\d+)\//)
            if (v.find() && (v.group(1) as int) > maxApi) return
            def out = new File(dest, n)
            out.parentFile.mkdirs()
            if (n ==~ /res\/values[^\/]*\/.*\.xml/) {
                // aapt 1 predates the <id name=".."/> shorthand that aapt 2 writes
                def xml = zf.getInputStream(e).getText('UTF-8')
                xml = xml.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                // ...and its framework lacks attributes newer than API 29 (androidx.core's
                // ColorStateListItem names android:lStar): drop them from styleables
                xml = xml.replaceAll(/<attr\s+name="android:(lStar)"\s*\/>/, '')
                // ...and refuses a format on a framework attribute, or an attribute named twice in one declare-styleable (constraintlayout)
                xml = xml.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
                xml = xml.replaceAll(/(?s)<declare-styleable[^>]*>.*?<\/declare-styleable>/) { String block ->
                    def seen = [] as Set
                    block.replaceAll(/<attr\s+name="([^"]+)"\s*\/>/) { all, name -> seen.add(name) ? all : '' }
                }
                out.setText(xml, 'UTF-8')
            } else if (n ==~ /res\/layout[^\/]*\/.*\.xml/) {
                // aapt 1 wants an id declared before a layout names it (@id/x ahead of @+id/x)
                out.setText(zf.getInputStream(e).getText('UTF-8').replace('"@id/', '"@+id/'), 'UTF-8')
            } else {
                out.withOutputStream { os -> os << zf.getInputStream(e) }
            }
        }
    } finally { zf.close() }
}

// Support library -> androidx names, for the libraries the pom names in `jetify.groups`
def jetifyGroups = (project.properties['jetify.groups'] ?: '').split(/[\s,]+/).findAll { it }
def supportMap = ['android/support/annotation/': 'androidx/annotation/',
    'android/support/design/widget/CoordinatorLayout': 'androidx/coordinatorlayout/widget/CoordinatorLayout',
    'android/support/design/widget/AppBarLayout': 'com/google/android/material/appbar/AppBarLayout',
    'android/support/v4/app/': 'androidx/fragment/app/',
    'android/support/v4/content/ContextCompat': 'androidx/core/content/ContextCompat',
    'android/support/v4/view/ViewPager': 'androidx/viewpager/widget/ViewPager',
    'android/support/v4/view/': 'androidx/core/view/',
    'android/support/v4/widget/NestedScrollView': 'androidx/core/widget/NestedScrollView',
    'android/support/v7/widget/RecyclerView': 'androidx/recyclerview/widget/RecyclerView']
def jetify = { File jar ->
    def remapper = new org.objectweb.asm.commons.Remapper() {
        String map(String name) {
            def e = supportMap.find { name.startsWith(it.key) }
            e ? e.value + name.substring(e.key.length()) : name
        }
    }
    def tmp = new File(jar.path + '.tmp')
    def zin = new ZipFile(jar)
    new java.util.zip.ZipOutputStream(new FileOutputStream(tmp)).withCloseable { zout ->
        zin.entries().each { e ->
            def bytes = zin.getInputStream(e).bytes
            if (e.name.endsWith('.class')) {
                def cw = new org.objectweb.asm.ClassWriter(0)
                new org.objectweb.asm.ClassReader(bytes).accept(new org.objectweb.asm.commons.ClassRemapper(cw, remapper), 0)
                bytes = cw.toByteArray()
            }
            zout.putNextEntry(new java.util.zip.ZipEntry(e.name)); zout.write(bytes); zout.closeEntry()
        }
    }
    zin.close(); jar.delete(); tmp.renameTo(jar)
}

def libResDirs = []        // compile-scope libraries with resources, in class-path order
def libPackages = [] as LinkedHashSet
def libRtxt = [:]
int count = 0
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        stamp.text = a.file.path
    }
    def classes = new File(dir, 'classes.jar')
    if (a.groupId in jetifyGroups && classes.exists() && !new File(dir, '.jetified').exists()) {
        jetify(classes); new File(dir, '.jetified').text = 'yes'
    }
    if (!classes.exists()) {             // an AAR without code: give Maven an empty jar
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    def extra = new File(dir, 'libs')
    if (extra.isDirectory() && extra.list().length > 0)
        log "WARNING: ${a} has libs/*.jar, not on the class path: ${extra.list()}"
    a.file = classes
    a.artifactHandler = handler
    count++
    if (a.scope in ['compile', 'runtime']) {
        def res = new File(dir, 'res')
        def manifest = new File(dir, 'AndroidManifest.xml')
        def rtxt = new File(dir, 'R.txt')
        if (manifest.exists() && rtxt.exists() && rtxt.length() > 0) {
            def pkg = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).documentElement.getAttribute('package')
            if (pkg) { libPackages << pkg; libRtxt[pkg] = rtxt }
            if (res.isDirectory() && res.list().length > 0) libResDirs << res
        }
    }
}
log "${count} AARs put on the class path as their classes.jar"

// ---- sources: src/main/java less the excluded list, plus the main-code stand-ins --------------
def excluded = (project.properties['sources.excluded'] ?: '').readLines()*.trim().collect { it.split(/\s+/)[0] }.findAll { it.contains('/') }
// -Dsources.only="a/ b/": build just these paths (and R.java), whatever the list says: for work on a part
def only = session.userProperties['sources.only']?.split(/\s+/)?.findAll { it }
def included = new File(target, 'src-included')
included.deleteDir(); included.mkdirs()
def copyTree = { File from, File to, String prefix, boolean filter ->
    if (!from.isDirectory()) return 0
    int n = 0
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = from.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/' as char)
        def key = prefix + rel
        if (filter && (only != null ? !(rel == 'com/mivetec/hub/R.java' || only.any { rel.startsWith(it) })
                                    : excluded.any { key == it || (it.endsWith('/') && key.startsWith(it)) })) return
        def out = new File(to, rel); out.parentFile.mkdirs()
        java.nio.file.Files.copy(f.toPath(), out.toPath()); n++
    }
    n
}
int nSrc = copyTree(new File(basedir, 'src/main/java'), included, '', true)
def testStubs = (project.properties['stubs.test'] ?: '').split(/[\s,]+/).findAll { it }
new File(basedir, 'stubs').listFiles()?.findAll { it.isDirectory() && !(it.name in testStubs) }?.each { nSrc += copyTree(it, included, '', false) }
// the tests likewise: src/test/java less the list's `test/` entries, plus the test-side stand-ins
def testIncluded = new File(target, 'test-included')
testIncluded.deleteDir(); testIncluded.mkdirs()
int nTest = copyTree(new File(basedir, 'src/test/java'), testIncluded, 'test/', true)
testStubs.each { nTest += copyTree(new File(basedir, "stubs/${it}"), testIncluded, '', false) }
log "${nSrc} source files in ${included}, ${nTest} in ${testIncluded} (${excluded.size()} excluded paths)"

// ---- aapt -------------------------------------------------------------------------
def manifest = new File(basedir, 'src/main/AndroidManifest.xml')
def appPackage = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).documentElement.getAttribute('package')
def appRes = new File(basedir, 'src/main/res')
def rDir = new File(target, 'generated-sources/aapt-r')
def apk = new File(target, 'resources.ap_')
def frameworkRes = project.properties['android.framework.res']
rDir.deleteDir(); rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest.path, '-I', frameworkRes, '-F', apk.path, '-J', rDir.path,
           '-S', appRes.path]
def assets = new File(basedir, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
libResDirs.each { cmd += ['-S', it.path] }
libPackages.remove(appPackage)
if (libPackages) cmd += ['--extra-packages', libPackages.join(':')]
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def outText = p.inputStream.text
int rc = p.waitFor()
def logFile = new File(target, 'aapt.log'); logFile.text = cmd.join(' ') + '\n' + outText
if (rc != 0) throw new RuntimeException("aapt failed (${rc}), see ${logFile}:\n" + outText.readLines().take(40).join('\n'))
new File(rDir, appPackage.replace('.', '/') + '/R.java').delete()   // the app's R is hand-written

// Library R.txt files list what their code may read. Fields aapt did not make (styleable
// indexes of dropped android: attributes) are added: X_android_Y -> index of X_Y if present.
def missingReport = [] as LinkedHashSet
libRtxt.each { pkg, rtxt ->
    def rjava = new File(rDir, pkg.replace('.', '/') + '/R.java')
    if (!rjava.exists()) return
    def src = rjava.getText('UTF-8')
    def have = [:]
    (src =~ /public static (?:final )?int(?:\[\])? (\w+)\s*=\s*([^;{]*)/).each { have[it[1]] = it[2].trim() }
    def adds = []
    rtxt.eachLine { line ->
        def m = (line =~ /^int(?:\[\])? (\w+) (\w+) /)
        if (!m.find()) return
        def (type, name) = [m.group(1), m.group(2)]
        if (have.containsKey(name)) return
        def alt = name.replace('_android_', '_')
        if (type == 'styleable' && alt != name && have[alt]) adds << "        public static final int ${name} = ${have[alt]};"
        else missingReport << "${type}/${name}"
    }
    if (adds) rjava.setText(src.replaceFirst(/public static final class styleable \{/, { it + '\n' + adds.join('\n') }), 'UTF-8')
}
if (missingReport) log "WARNING: R fields named in library R.txt but not generated: ${missingReport.take(20)}"
project.addCompileSourceRoot(rDir.path)
log "aapt: ${libResDirs.size()} library res dirs, R classes for ${libPackages.size()} packages, ${apk.name} ${apk.length()} bytes"

// ---- Robolectric build-system API (read by org.robolectric.internal.DefaultManifestFactory)
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = manifest.absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_custom_package'] = appPackage
cfg.withWriter { props.store(it, 'written by src/build/android.groovy') }
