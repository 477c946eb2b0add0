package com.rendato.util.environment;

/**
 * The environment the product is installed in. A property such as SPECROOT, the install root,
 * is read from the system property of that name, else from the environment variable.
 */
public class InstallEnvironment
{
    private static InstallEnvironment instance = new InstallEnvironment();

    private InstallEnvironment()
    {
    }

    /**
     * @return the install environment of this process.
     */
    public static InstallEnvironment getInstance()
    {
        return instance;
    }

    /**
     * Returns a property of the install environment.
     *
     * @param name the property, e.g. SPECROOT.
     * @return its value, never null.
     * @throws InstallEnvironmentException when the property is set neither as a system property
     *         nor in the environment.
     */
    public String getProperty(String name) throws InstallEnvironmentException
    {
        String value = System.getProperty(name);

        if (value == null)
        {
            value = System.getenv(name);
        }

        if (value == null)
        {
            throw new InstallEnvironmentException(name + " is not set");
        }

        return value;
    }
}
