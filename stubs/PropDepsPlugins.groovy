/*
 * Stand-in for the propdeps Gradle plugins (`propdeps-maven`, `propdeps-eclipse`, `propdeps-idea`),
 * which no registry here serves. It does only what the conventions plugin relies on: `provided`
 * and `optional` configurations that compile against the main and test code but stay off the
 * runtime classpath (and so out of a war), and that the pom, Eclipse and IDEA are told about.
 */
package stubs

import org.gradle.api.Plugin
import org.gradle.api.Project

class PropDepsMavenPlugin implements Plugin<Project> {

    static final CONFIGURATIONS = ['provided', 'optional']

    @Override
    void apply(Project project) {
        project.apply plugin: 'java'
        project.apply plugin: 'maven'
        def added = CONFIGURATIONS.collect { project.configurations.maybeCreate(it) }
        ['compileClasspath', 'testCompileClasspath'].each {
            project.configurations[it].extendsFrom(*added)
        }
        added.each { project.conf2ScopeMappings.addMapping(1000, it, 'provided') }
        project.install.repositories.mavenInstaller.pom.whenConfigured { pom ->
            def optional = project.configurations.optional.dependencies
            pom.dependencies.findAll { dep -> optional.any { it.group == dep.groupId && it.name == dep.artifactId } }
                    .each { it.optional = true }
        }
    }
}

class PropDepsEclipsePlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.apply plugin: 'eclipse'
        project.plugins.withType(PropDepsMavenPlugin) {
            project.eclipse.classpath.plusConfigurations += PropDepsMavenPlugin.CONFIGURATIONS.collect { project.configurations[it] }
        }
    }
}

class PropDepsIdeaPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.apply plugin: 'idea'
        project.plugins.withType(PropDepsMavenPlugin) {
            project.idea.module.scopes.PROVIDED.plus += PropDepsMavenPlugin.CONFIGURATIONS.collect { project.configurations[it] }
        }
    }
}
