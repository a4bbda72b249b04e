/*
 * Integration tests that write small Gradle builds into a temporary folder, run the `gradle`
 * command on them as a separate process, and check the files, console output and published
 * artifacts. One repository server is started per class, with its storage in a class-level folder,
 * so uploads from one test can be resolved by a later step. Each test gets a fresh project folder
 * from the `temp` rule and a group made unique by `nanoTime`. `project` writes the build, `gradle`
 * runs it and checks the exit status, and the tests then inspect the results.
 */
package hci.gradle.conventions

import com.sun.net.httpserver.HttpServer
import org.gradle.api.Project
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.RepositoryServer

import java.util.jar.JarFile

/** Runs the real Gradle on small builds that apply the plugin from this build's classes. */
class ProjectPluginTest {

    static final JAVA = ['src/main/java/p/A.java': 'package p; public class A { }']
    /**
     * This source references `org.junit.Assert`, so it compiles only if JUnit reaches the compile
     * classpath through `provided`.
     */
    static final PROVIDED = ['src/main/java/p/A.java': 'package p; public class A { org.junit.Assert a; }']
    /**
     * Ends in a newline so that more build script text can be appended to it.
     */
    static final USES_PROVIDED = "dependencies { provided 'junit:junit:4.12' }\n"

    /**
     * A class rule, so the repository's stored files survive across all tests in the class and are
     * removed only after the last one.
     */
    @ClassRule public static TemporaryFolder storage = new TemporaryFolder()
    @Rule public TemporaryFolder temp = new TemporaryFolder()
    static HttpServer server

    /**
     * A unique group per test instance keeps artifacts installed into `~/.m2` by earlier runs from
     * satisfying or clashing with this run's lookups.
     */
    final String group = "hci.test${System.nanoTime()}"

    /**
     * Port 0 lets the OS pick a free port, and `project` reads the real port back from
     * `server.address`; the user and password match the defaults that `project` writes.
     */
    @BeforeClass static void startServer() { server = RepositoryServer.start(0, storage.root, 'hci', 'secret') }

    @AfterClass static void stopServer() { server.stop(0) }

    File file(String path) { new File(temp.root, path) }

    /**
     * The buildscript classpath is `target/classes` resolved against the JVM's working directory,
     * so the plugin must be compiled and the tests run from the module root; any password other
     * than 'secret' makes the server answer 401.
     */
    void project(String body, Map files = [:], String password = 'secret') {
        def url = "http://127.0.0.1:${server.address.port}"
        files.each { path, text -> file(path).parentFile.mkdirs(); file(path).text = text }
        file('build.gradle').text = """buildscript { dependencies { classpath files('${new File('target/classes').absolutePath}') } }
apply plugin: 'hci.conventions'
jacoco { toolVersion = '0.8.8' }
group = '$group'
$body"""
        // `<<` appends, so calling this twice on the same folder duplicates the properties; tests
        // that reuse `temp` delete and recreate it first.
        file('gradle.properties') << """repo_base_url=$url
repo_key_publish=release\nrepo_key_resolve=release\nrepo_user=hci\nrepo_password=$password
repo_jcenter_url=$url/jcenter\nrepo_resolve_url=$url/release\n"""
    }

    /**
     * Merges stderr into stdout and reads all output before `waitFor`, so the process cannot stall
     * on a full pipe; the output doubles as the assertion message.
     */
    String gradle(boolean succeeds, String... args) {
        def process = new ProcessBuilder(['gradle', '--no-daemon'] + args.toList()).directory(temp.root).redirectErrorStream(true).start()
        def output = process.text
        // With `succeeds` false, the check passes only on a nonzero exit code.
        assert (process.waitFor() == 0) == succeeds: output
        output
    }

    String gradle(String... args) { gradle(true, args) }

    /**
     * Flattens the main manifest attributes into `key=value` lines, so callers can test them with
     * `contains`.
     */
    String manifest(String path) { new JarFile(file(path)).manifest.mainAttributes.collect { "$it.key=$it.value" }.join('\n') }

    @Test void javaProjectCompilesAgainstProvidedAndFillsTheManifestLate() {
        project(USES_PROVIDED + "version = '3.1'", PROVIDED)
        gradle('jar')
        def manifest = manifest("build/libs/${temp.root.name}-3.1.jar")
        // `Timestamp=` checks only that the key is present, since its value changes with every
        // run.
        assert ["Title=${temp.root.name}", 'Version=3.1', 'Timestamp='].every { manifest.contains("Implementation-$it") }
    }

    @Test void installPutsJarSourcesAndPomWithProvidedScopeIntoMavenLocal() {
        project(USES_PROVIDED + "dependencies { optional 'org.hamcrest:hamcrest-core:1.3' }\nversion = '1.0'", PROVIDED)
        assert gradle('install', 'dependencies', '--configuration', 'tests').contains('tests')
        def installed = new File(System.getProperty('user.home'), ".m2/repository/${group.replace('.', '/')}/${temp.root.name}/1.0")
        assert new JarFile(new File(installed, "${temp.root.name}-1.0-sources.jar")).getEntry('p/A.java')
        assert new File(installed, "${temp.root.name}-1.0.jar").exists()
        def pom = new XmlSlurper().parse(new File(installed, "${temp.root.name}-1.0.pom"))
        // Compared as a set, so order does not matter; JUnit has an empty optional flag, while
        // Hamcrest, declared `optional`, gets provided scope plus `true`.
        assert pom.dependencies.dependency.collect { "$it.artifactId:$it.scope:$it.optional" } as Set ==
                ['junit:provided:', 'hamcrest-core:provided:true'] as Set
    }

    @Test void webAppDeploysItsWarWithoutProvidedAndIsNotPublished() {
        project(USES_PROVIDED + "version = '2'", PROVIDED + ['src/main/webapp/index.html': 'hi'])
        // `serverHome` and `deployDir` place the war under `temp/server/apps`.
        def tasks = gradle('deploy', 'tasks', '--all', "-PserverHome=${temp.root}/server", '-PdeployDir=apps')
        def war = "server/apps/${temp.root.name}-2.war"
        assert manifest(war).contains('Implementation-Version=2')
        // JUnit came in through `provided`, so no war entry may contain it.
        assert !new JarFile(file(war)).entries()*.name.any { it.contains('junit') }
        assert !tasks.contains('publishToMavenLocal') && !tasks.contains('artifactoryPublish')
    }

    @Test void groovyLibraryBuilds() {
        project("dependencies { compile localGroovy() }", ['src/main/groovy/p/G.groovy': 'package p; class G { }'])
        gradle('build')
        assert file('build/classes/groovy/main/p/G.class').exists()
    }

    @Test void flagsComeFromPropertiesAndCommandLine() {
        project('println "applied=" + ["java", "propdeps-maven", "eclipse", "propdeps-eclipse", "idea", "propdeps-idea", "findbugs"].findAll { plugins.hasPlugin(it) }', JAVA)
        file('gradle.properties') << 'skipEclipse=TRUE\n'
        // Eclipse is skipped by `TRUE` in the properties file and IDEA by `yes` on the command
        // line, and `On` switches FindBugs on.
        assert gradle('-PskipIdea=yes', '-PapplyFindbugs=On').contains('applied=[java, propdeps-maven, findbugs]')
        // `off` means false, so Eclipse is applied here; `skipPropdeps=1` drops every propdeps
        // plugin while `java` stays.
        assert gradle('-PskipPropdeps=1', '-PskipEclipse=off').contains('applied=[java, eclipse, idea]')
    }

    @Test void skipIdeaLeavesOutPropdepsIdeaAndProjectWithoutJavaGetsNoArchiveTasksOrTestLogging() {
        // The `println` runs while the script is configured, so its line appears even though the
        // build is expected to fail; with no `sourceJar` task, `findByName` gives null.
        project('println "applied=${["idea", "propdeps-idea", "propdeps-eclipse"].findAll { plugins.hasPlugin(it) }} ${tasks.findByName("sourceJar")}"')
        assert gradle(false, '-PskipIdea=true', '-PskipPropdeps=false').contains('applied=[propdeps-eclipse] null')
    }

    @Test void eclipseWritesClasspathAndCleanEclipseRemovesSettings() {
        project(USES_PROVIDED, PROVIDED)
        gradle('eclipse')
        def classpath = new XmlSlurper().parse(file('.classpath')).classpathentry
        assert classpath.find { it.@kind == 'output' }.@path == 'build-eclipse'
        assert classpath.find { it.@path.text().endsWith('junit-4.12.jar') }
        assert file('.settings').exists()
        gradle('cleanEclipse')
        assert !file('.settings').exists() && !file('.classpath').exists()
    }

    @Test void ideaWritesProjectFilesWithProvidedScope() {
        project(USES_PROVIDED, PROVIDED)
        gradle('idea')
        def name = temp.root.name
        assert file("${name}.ipr").exists() && file("${name}.iws").exists()
        // The regex requires the JUnit jar to sit inside a library under the PROVIDED scope.
        assert file("${name}.iml").text =~ /scope="PROVIDED">\s*<library>\s*<CLASSES>\s*<root url="[^"]*junit-4.12.jar/
    }

    @Test void testLogsEventsAndJacocoReportsCoverage() {
        project("dependencies { testCompile 'junit:junit:4.12' }", ['src/test/java/p/T.java': '''package p;
public class T { @org.junit.Test public void ok() {} @org.junit.Ignore @org.junit.Test public void skip() {} }'''] + JAVA)
        def output = gradle('test', 'jacocoTestReport')
        assert output.contains('p.T > ok PASSED') && output.contains('p.T > skip SKIPPED')
        assert file('build/reports/jacoco/test/html/index.html').exists()
        // Added after the first run, so only this second run sees a failing test and must exit
        // nonzero.
        file('src/test/java/p/F.java').text = 'package p; public class F { @org.junit.Test public void fails() { org.junit.Assert.fail(); } }'
        assert gradle(false, 'test').contains('p.F > fails FAILED')
    }

    @Test void findbugsMainWritesItsReport() {
        project('sourceCompatibility = 1.8', JAVA)
        gradle('findbugsMain', '-PapplyFindbugs=yes')
        assert file('build/reports/findbugs/main.xml').exists()
    }

    @Test void publishesToMavenLocalAndArtifactoryThenResolvesFromTheServer() {
        project("version = '1.0'", JAVA)
        gradle('publishToMavenLocal', 'artifactoryPublish')
        def name = temp.root.name
        def local = new File(System.getProperty('user.home'), ".m2/repository/${group.replace('.', '/')}/${name}/1.0/${name}-1.0")
        def uploaded = new File(storage.root, "release/${group.replace('.', '/')}/${name}/1.0/${name}-1.0")
        assert ['.jar', '-sources.jar'].every { new File("$local$it").exists() && new File("$uploaded$it").exists() }
        assert new File("${uploaded}.pom").exists()
        // Removes the artifact's folder from Maven local, so the consumer below can only get the
        // jar from the server.
        local.parentFile.parentFile.deleteDir()

        def consumer = "dependencies { compile '${group}:${name}:1.0' }"
        // Recreated so that `project` writes a fresh `gradle.properties` instead of appending to
        // the old one.
        temp.delete(); temp.create()
        // `B extends p.A` compiles only if the published jar resolves.
        project(consumer, ['src/main/java/q/B.java': 'package q; public class B extends p.A { }'])
        gradle('compileJava')
        temp.delete(); temp.create()
        project(consumer, JAVA, 'wrong')
        // `--refresh-dependencies` makes Gradle ask the server again instead of using its cache,
        // so the wrong password surfaces as a 401.
        assert gradle(false, 'compileJava', '--refresh-dependencies').contains('401')
        file('gradle.properties').text = file('gradle.properties').text.replace('repo_user=hci', '')
        // Without `repo_user`, the build fails while the script is evaluated, even for `help`.
        assert gradle(false, 'help').contains("Could not get unknown property 'repo_user'")
    }

    @Test void toBooleanReadsWordsInAnyCaseAndFallsBackToTheDefault() {
        // The map is coerced to a `Project` whose only implemented method is `getProperties`,
        // which returns an empty map.
        def extension = new HCIExtension([getProperties: { [:] }] as Project)
        assert ['true', 'YES', 'On', '1'].every { extension.toBoolean(it, false) }
        assert !['false', 'No', 'OFF', '0'].any { extension.toBoolean(it, true) }
        // Null, empty and unrecognised words all give back the supplied default.
        assert [null, '', 'maybe'].every { extension.toBoolean(it, true) && !extension.toBoolean(it, false) }
    }
}
