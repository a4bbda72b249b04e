/*
 * Stand-in for the `com.jfrog.artifactory-upload` Gradle plugin, whose served builds do not run on
 * Gradle 4.4.1. It keeps the `artifactory` block's settings and adds `artifactoryPublish`, which
 * PUTs the `mavenJava` publication's files (jar, sources jar, pom) to
 * `<contextUrl>/<repoKey>/<group as path>/<artifactId>/<version>/` with basic auth.
 */
package stubs

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.util.ConfigureUtil

class ArtifactoryUploadPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        def extension = project.extensions.create('artifactory', ArtifactoryExtension)
        def publication = { project.publishing.publications.mavenJava }
        def pomTask = 'generatePomFileForMavenJavaPublication'
        project.task('artifactoryPublish') {
            group = 'publishing'
            dependsOn { [pomTask] + publication().artifacts*.buildDependencies }
            // Each file goes up as one plain PUT and nothing more; the real `artifactoryPublish`
            // task also deploys a build-info record by default, which this stub never sends.
            doLast {
                def pub = publication()
                def repository = extension.publish.repository
                def base = "${extension.publish.contextUrl}/${repository.repoKey}/${pub.groupId.replace('.', '/')}/${pub.artifactId}/${pub.version}/"
                def name = "${pub.artifactId}-${pub.version}"
                def files = ["${name}.pom": project.tasks[pomTask].destination]
                pub.artifacts.each { files["${name}${it.classifier ? '-' + it.classifier : ''}.${it.extension}"] = it.file }
                def auth = "${repository.username}:${repository.password}".bytes.encodeBase64()
                files.each { fileName, file ->
                    def connection = new URL(base + fileName).openConnection()
                    connection.requestMethod = 'PUT'
                    connection.doOutput = true
                    connection.setRequestProperty('Authorization', "Basic ${auth}")
                    connection.outputStream.withStream { it << file.bytes }
                    if (connection.responseCode >= 300) {
                        throw new IOException("PUT ${base}${fileName} failed: ${connection.responseCode}")
                    }
                    project.logger.lifecycle("Uploaded ${base}${fileName}")
                }
            }
        }
    }
}

class ArtifactoryExtension {
    String contextUrl
    final ArtifactoryRepositoryBlock publish = new ArtifactoryRepositoryBlock()
    final ArtifactoryRepositoryBlock resolve = new ArtifactoryRepositoryBlock()

    void publish(Closure closure) { ConfigureUtil.configure(closure, publish) }

    void resolve(Closure closure) { ConfigureUtil.configure(closure, resolve) }
}

class ArtifactoryRepositoryBlock {
    String contextUrl
    final ArtifactoryRepository repository = new ArtifactoryRepository()

    void repository(Closure closure) { ConfigureUtil.configure(closure, repository) }
}

class ArtifactoryRepository {
    String repoKey
    String username
    String password
}
