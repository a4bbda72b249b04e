/*
 * Applies a fixed set of Gradle conventions to a project, choosing its plugins from which source
 * directories exist. `apply` creates the `hci` extension and reads its flags straight away, during
 * `apply` itself. It then registers a Java plugin callback and applies java, war or groovy setup
 * according to `src/main/java`, `src/main/webapp` and `src/main/groovy`. After that come the
 * jacoco, maven and IDE plugins, optional findbugs, publishing, repositories, and test logging.
 * Publishing and repositories read project properties such as `repo_user` and `repo_base_url`,
 * which must be defined or configuration fails.
 */
package hci.gradle.conventions

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Delete
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.internal.ClosureBackedAction

public class ProjectPlugin implements Plugin<Project> {

    public static final EXTENSION = "hci"

    static final JAVA_PATH = 'src/main/java'
    static final WEBAPP_PATH = 'src/main/webapp'
    static final GROOVY_PATH = 'src/main/groovy'

    @Override
    public void apply(Project project) {

        // Add convenient configuration
        def extension = project.extensions.create(EXTENSION, HCIExtension, project)

        // This is registered before any plugin is applied, so `sourceJar` exists by the time
        // `configurePublishing` references it. `withType` also fires for a JavaPlugin applied
        // later.
        addJavaPluginCallbackForArchiveTasksAndTestsConfiguration(project)

        applyJarConfigIfJavaStructure(project, extension)
        applyWarPluginIfWarStructure(project)
        applyGroovyPluginIfGroovyStructure(project)

        project.apply plugin: 'jacoco'
        project.apply plugin: 'maven'

        applyEclipsePluginUnlessFlagged(project, extension)
        applyIdeaPluginUnlessFlagged(project, extension)

        if (extension.applyFindbugs) {
            applyFindbugs(project)
        }

        configurePublishing(project)
        configureRepositories(project)
        // The `test` task only exists once the java plugin is present, so the test logging block
        // would fail without this check.
        if (project.plugins.findPlugin('java') != null) {
            configureTestLogging(project)
        }

    }

    private void configurePublishing(Project project) {
        project.configure(project) {
            // web applications are not published
            if (!file(WEBAPP_PATH).exists()) {
                apply plugin: 'maven-publish'
                apply plugin: 'com.jfrog.artifactory-upload'

                artifactory {
                    contextUrl = repo_base_url
                    publish {
                        contextUrl = repo_base_url
                        repository {
                            repoKey = repo_key_publish
                            username = repo_user
                            password = repo_password
                        }
                    }
                    resolve {
                        contextUrl = repo_base_url
                        repository {
                            repoKey = repo_key_resolve
                            username = repo_user
                            password = repo_password
                        }
                    }
                }

                // The callback runs at once because maven-publish was applied just above. The
                // publication needs `components.java` and the `sourceJar` task, both of which come
                // from the Java plugin.
                project.plugins.withType(MavenPublishPlugin) {
                    project.extensions.configure(PublishingExtension, new ClosureBackedAction<PublishingExtension>({
                        publications {
                            mavenJava(MavenPublication) {
                                from components.java
                                artifact sourceJar {
                                    classifier "sources"
                                }
                            }
                        }
                    }))
                }
            }
        }
    }

    private void configureRepositories(Project project) {
        project.configure(project) {
            repositories {

                // Gradle searches repositories in declaration order: the local Maven cache first,
                // then jcenter, then the resolve repository, each remote one with the same
                // credentials.
                mavenLocal()

                jcenter {
                    credentials {
                        username = repo_user
                        password = repo_password
                    }
                    url repo_jcenter_url
                }

                maven {
                    credentials {
                        username = repo_user
                        password = repo_password
                    }
                    url repo_resolve_url
                }
            }
        }
    }

    private void configureTestLogging(Project project) {
        project.configure(project) {
            test {
                testLogging {
                    events "passed", "skipped", "failed"
                }
            }
        }
    }

    private void applyFindbugs(Project project) {
        project.configure(project) {
            apply plugin: 'findbugs'
        }
    }

    private void applyIdeaPluginUnlessFlagged(Project project, HCIExtension extension) {
        project.configure(project) {
            // `skipIdea` suppresses both `idea` and `propdeps-idea`, whatever `skipPropdeps` says.
            if (!extension.skipIdea) {
                apply plugin: 'idea'

                if (!extension.skipPropdeps) {
                    apply plugin: 'propdeps-idea'
                }
            }
        }
    }

    private void applyEclipsePluginUnlessFlagged(Project project, HCIExtension extension) {
        project.configure(project) {
            if (!extension.skipEclipse) {
                apply plugin: 'eclipse'
                if (!extension.skipPropdeps) {
                    apply plugin: 'propdeps-eclipse'
                }

                eclipse {
                    classpath {
                        downloadSources = true
                        downloadJavadoc = true
                        // Eclipse compiles into `build-eclipse` rather than sharing Gradle's
                        // output directory.
                        defaultOutputDir = file('build-eclipse')
                    }
                }

                task('cleanEclipseSettings', type: Delete) {
                    delete '.settings'
                }

                // `cleanEclipse` comes from the eclipse plugin; this dependency makes it also
                // remove the `.settings` folder.
                cleanEclipse.dependsOn cleanEclipseSettings

            }
        }
    }

    private void applyJarConfigIfJavaStructure(Project project, HCIExtension extension) {
        project.configure(project) {
            if (file(JAVA_PATH).exists()) {
                // Exactly one of these two plugins is applied, depending on `skipPropdeps`.
                if (!extension.skipPropdeps) {
                    apply plugin: 'propdeps-maven'
                } else {
                    apply plugin: 'java'
                }

                jar {
                    // The manifest is filled only after all projects are evaluated, so a `version`
                    // set later in a build script is captured. The timestamp records configuration
                    // time, not the moment the jar is built.
                    project.gradle.projectsEvaluated {
                        manifest {
                            attributes("Implementation-Title": project.name,
                                    "Implementation-Version": project.version,
                                    "Implementation-Timestamp": new Date())
                        }
                    }
                }
            }
        }
    }

    private void applyWarPluginIfWarStructure(Project project) {
        project.configure(project) {
            if (file(WEBAPP_PATH).exists()) {
                apply plugin: 'war'

                war {
                    project.gradle.projectsEvaluated {
                        manifest {
                            attributes("Implementation-Title": project.name,
                                    "Implementation-Version": project.version,
                                    "Implementation-Timestamp": new Date())
                        }
                    }
                }

                // The `from` and `into` closures are resolved lazily, so `serverHome` and
                // `deployDir` only need to be defined by the time the task runs. For example,
                // `serverHome=/opt/srv` with `deployDir=webapps` copies the war into
                // `/opt/srv/webapps`.
                project.task('deploy', type: Copy) {
                    group = "Deploy"
                    from { war }
                    into { "${serverHome}/${deployDir}" }
                }
            }
        }
    }

    private void applyGroovyPluginIfGroovyStructure(Project project) {
        project.configure(project) {
            if (file(GROOVY_PATH).exists()) {
                apply plugin: 'groovy'
            }
        }
    }

    private void addJavaPluginCallbackForArchiveTasksAndTestsConfiguration(Project project) {
        project.plugins.withType(JavaPlugin) {
            project.configure(project) {

                configurations {
                    // Declares an empty `tests` configuration; nothing here adds artifacts to it.
                    tests
                }

                task('sourceJar', type: Jar) {
                    // The task depends on `classes`, so running it also compiles the main source
                    // set.
                    dependsOn classes
                    classifier 'sources'
                    from sourceSets.main.allSource
                }

                artifacts {
                    // Adding the jar to `archives` makes the maven plugin's archive upload include
                    // the sources jar alongside the main jar.
                    archives sourceJar
                }

            }
        }
    }

}
