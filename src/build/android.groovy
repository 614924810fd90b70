// Android steps of the Maven build (run by gmavenplus at generate-sources):
// AARs onto the class path, jetifier for support-library AARs, aapt for R and the resource APK,
// and Robolectric's test_config.properties.
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.Files
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, 'aars')
def resDir = new File(target, 'aar-res')
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def frameworkRes = new File('/usr/share/android-framework-res/framework-res.apk')
// AARs built on the old support library; their classes and res are jetified
def jetify = ['com.daimajia.swipelayout:library'] as Set

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { is -> Files.copy(is, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
        }
    }
}

def jetifyAar = { File src, File dest ->
    def cl = this.class.classLoader
    def configParser = cl.loadClass('com.android.tools.build.jetifier.core.config.ConfigParser')
    def config = configParser.getField('INSTANCE').get(null).loadDefaultConfig()
    def proc = cl.loadClass('com.android.tools.build.jetifier.processor.Processor')
    def companion = proc.getField('Companion').get(null)
    def companionClass = cl.loadClass('com.android.tools.build.jetifier.processor.Processor$Companion')
    def create = companionClass.methods.find { it.name == 'createProcessor3$default' }
    def processor = create.invoke(null, companion, config, false, false, false, false, false, null, 0x7E, null)
    def mapping = cl.loadClass('com.android.tools.build.jetifier.processor.FileMapping')
            .getConstructor(File, File).newInstance(src, dest)
    dest.parentFile.mkdirs()
    processor.transform2([mapping] as Set, true, false)
}

def indexOf = { byte[] hay, byte[] n ->
    outer:
    for (int i = 0; i <= hay.length - n.length; i++) {
        for (int j = 0; j < n.length; j++) if (hay[i + j] != n[j]) continue outer
        return i
    }
    return -1
}

// 1. AARs: unzip, classes.jar onto the class path, libs/*.jar too
def aars = []          // [dir, package]
def extras = []
def all = new LinkedHashSet(project.artifacts)
all.each { a ->
    if (a.type != 'aar' || a.file == null || !a.file.name.endsWith('.aar')) return
    def key = "${a.groupId}:${a.artifactId}".toString()
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(aarDir, dir.name + '.unpacked')
    if (!stamp.exists()) {
        dir.deleteDir(); dir.mkdirs()
        def src = a.file
        if (key in jetify) {
            src = new File(target, "jetified/${a.artifactId}-${a.version}.aar")
            jetifyAar(a.file, src)
        }
        unzip(src, dir)
        // does the library's code read <its package>.R? (only then does aapt write an R for it)
        def man = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
        def needle = (man.replace('.', '/') + '/R$').getBytes('ISO-8859-1')
        def needsR = false
        def cj = new File(dir, 'classes.jar')
        if (cj.exists()) new ZipFile(cj).withCloseable { zf ->
            needsR = zf.entries().find { e -> e.name.endsWith('.class') && indexOf(zf.getInputStream(e).bytes, needle) >= 0 } != null
        }
        stamp.text = needsR ? 'R' : '-'
    }
    def classes = new File(dir, 'classes.jar')
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${j.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        x.file = j
        extras << x
    }
    def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    if (a.scope != 'test') aars << [dir, pkg, "${a.groupId}-${a.artifactId}", stamp.text == 'R']
}
if (extras) {
    all.addAll(extras)
    project.resolvedArtifacts = all
    project.artifacts.addAll(extras)
}

// 2. library res, copied with what aapt 1 (API 29 framework) rejects rewritten
def macros = [:]
aars.each { dir, pkg, name, needsR ->
    new File(dir, 'res/values').listFiles()?.each { f ->
        (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
    }
}
def tooNew = { String folder -> (folder =~ /-v(\d+)(-|$)/).with { it.find() && it.group(1).toInteger() >= 30 } }
def resDirs = []
aars.each { dir, pkg, name, needsR ->
    def res = new File(dir, 'res')
    if (!res.directory || !res.list()) return
    def out = new File(resDir, name)
    resDirs << out
    def done = new File(resDir, name + '.done')
    if (done.exists()) return
    out.deleteDir()
    def ids = new TreeSet()
    def declaredIds = new HashSet()
    res.eachDir { folder ->
        if (tooNew(folder.name)) return
        folder.eachFile { f ->
            def dest = new File(out, "${folder.name}/${f.name}")
            dest.parentFile.mkdirs()
            if (!f.name.endsWith('.xml')) { Files.copy(f.toPath(), dest.toPath()); return }
            def t = f.getText('UTF-8')
            t = t.replaceAll(/<macro name="[^"]+">[^<]*<\/macro>/, '')
            t = t.replaceAll(/@macro\/([\w.]+)/) { whole, n -> macros[n] ?: whole }
            t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<id name="([^"]+)"\s*><\/id>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
            t = t.replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            t = t.replaceAll(/<dimen name="([^"]+)">([^<]*%)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
            t = t.replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            t = t.replaceAll(/\s+android:lStar="[^"]*"/, '')
            if (folder.name.startsWith('values')) {
                (t =~ /<item\s+(?:type="id"\s+name="([^"]+)"|name="([^"]+)"\s+type="id")/).each { m -> declaredIds << (m[1] ?: m[2]) }
            } else {
                (t =~ /@\+id\/([\w.]+)/).each { m -> ids << m[1] }
            }
            dest.setText(t, 'UTF-8')
        }
    }
    ids.removeAll(declaredIds)
    if (ids) {
        def v = new File(out, 'values/zz_declared_ids.xml')
        v.parentFile.mkdirs()
        v.setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + ids.collect { "  <item type=\"id\" name=\"$it\"/>" }.join('\n') + '\n</resources>\n', 'UTF-8')
    }
    done.text = 'ok'
}

// 3. aapt: R for the app and every library package, and the resource APK
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def pkgs = aars.findAll { it[3] }.collect { it[1] } as LinkedHashSet
// stand-ins for libraries (stubs/) that read their own package's R
def stubs = new File(base, 'stubs/src/main/java')
if (stubs.directory) stubs.eachFileRecurse { f ->
    if (!f.name.endsWith('.java')) return
    def t = f.getText('UTF-8')
    def imp = t =~ /(?m)^\s*import\s+([\w.]+)\.R\s*;/
    if (imp.find()) { pkgs << imp.group(1); return }
    def own = t =~ /(?m)^\s*package\s+([\w.]+)\s*;/
    if (own.find() && t =~ /(?<![\w.])R\.(id|layout|string|drawable|color|dimen|style|styleable|attr|array|integer|bool|anim|raw|xml|menu|mipmap|font)\./) pkgs << own.group(1)
}
pkgs.remove('com.lorriro'); pkgs.remove('com.calterex.mesh')
rDir.deleteDir(); rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes.path, '-J', rDir.path, '-F', apk.path,
           '--extra-packages', pkgs.join(':')]
if (appRes.directory) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
if (assets.directory) cmd += ['-A', assets.path]
log.info("aapt: ${pkgs.size()} library packages, ${resDirs.size()} library res folders")
def p = cmd.execute()
def err = new StringBuilder(), outText = new StringBuilder()
p.waitForProcessOutput(outText, err)
def report = System.getProperty('aapt.errors')
if (report) new File(report).text = p.exitValue() ? err.toString() : ''
if (p.exitValue() != 0) {
    log.error(err.toString())
    throw new IllegalStateException('aapt failed (' + p.exitValue() + ')')
}
// core's ColorStateListItem reads android:lStar (API 31); aapt 1 cannot see it, so it points at lStar
rDir.eachFileRecurse { f ->
    if (f.name != 'R.java') return
    def t = f.text
    def m = t =~ /public static (final )?int ColorStateListItem_lStar\s*=\s*(\w+);/
    if (m.find() && !t.contains('ColorStateListItem_android_lStar')) {
        f.text = t.replace(m.group(0), m.group(0) + '\n    public static ' + (m.group(1) ?: '') + 'int ColorStateListItem_android_lStar = ' + m.group(2) + ';')
    }
}
// the app's own com.lorriro.Manifest stands in the sources; aapt's Manifest classes are dropped
rDir.eachFileRecurse { f -> if (f.name == 'Manifest.java') f.delete() }
project.addCompileSourceRoot(rDir.path)

// 4. Robolectric's view of the app (binary resources)
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props.setProperty('android_merged_manifest', manifest.absolutePath)
props.setProperty('android_resource_apk', apk.absolutePath)
props.setProperty('android_custom_package', 'com.lorriro')
cfg.withWriter { props.store(it, 'written by src/build/android.groovy') }
