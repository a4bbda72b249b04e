package hci.gradle.conventions

import org.gradle.api.Project

/**
 * Provides common extensions to gradle builds. Configures defaults that can be overridden
 * using project properties. These properties may be set in gradle.properties file located in the root project, in
 * the home directory (for users under the $user.home/.gradle folder), as environment variables, or as command line properties
 * using the -Pproperty syntax for example 'gradle clean build -PskipEclipse=true'.
 * The properties currently are:
 * skipEclipse - skips the eclipse plugin. Default is false.
 * skipIdea - skips the idea plugin. Default is false.
 * applyFindbugs - applies the use of findbugs. Default is false.
 * skipPropdeps - skips the properties dependency project plugin. Default is false.
 */
class HCIExtension {

    final Project project

    /**
     * Boolean indicating whether or not the eclipse plugin should be skipped. Default is false.
     */
    boolean skipEclipse

    /**
     * Boolean indicating whether or not the idea plugin should be skipped. Default is false.
     */
    boolean skipIdea

    /**
     * Boolean indicating whether or not the findbugs plugin should be applied. Default is false.
     */
    boolean applyFindbugs

    /**
     * Boolean indicating whether or not the property dependency plugin should be skipped. Default is false.
     */
    boolean skipPropdeps

    HCIExtension(final Project project) {
        this.project = project
        this.skipEclipse = toBoolean(project.properties.skipEclipse, false)
        this.skipIdea = toBoolean(project.properties.skipIdea, false)
        this.skipPropdeps = toBoolean(project.properties.skipPropdeps, false)
        this.applyFindbugs = toBoolean(project.properties.applyFindbugs, false)
    }

    /**
     * Converts strings to boolean types. The following string values are treated as
     * boolean true: 'true', 'yes', 'on' or '1'; 'false', 'no', 'off' or '0' are treated as false.
     * Any other value, or a null or empty string, yields the default value.
     * @param val string value to convert.
     * @param defaultValue the value returned when the string is null, empty or not recognised
     * @return the converted value
     */
    final boolean toBoolean(final String val, boolean defaultValue) {
        if(val == null || val.isEmpty()) {
            defaultValue
        }else if (val.equalsIgnoreCase('true') || val.equalsIgnoreCase('yes') || val.equalsIgnoreCase('on') || val.equals('1')) {
            true
        }else if (val.equalsIgnoreCase('false') || val.equalsIgnoreCase('no') || val.equalsIgnoreCase('off') || val.equals('0')) {
            false
        }else {
            defaultValue
        }
    }
}
