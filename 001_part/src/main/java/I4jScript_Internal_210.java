/*
 * Prepare32bit5
 */

public class I4jScript_Internal_210 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * True only when the JVM's os.arch is "i386", ignoring case; any other value, such as "x86" or
     * "amd64", gives false.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        return System.getProperty("os.arch").equalsIgnoreCase("i386");
    }

    /**
     * Expects the context at index 0 and the action at index 1; a different order fails the casts
     * with ClassCastException.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
