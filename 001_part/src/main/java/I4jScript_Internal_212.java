/*
 * Prepare32bit7
 */

public class I4jScript_Internal_212 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * Returns sys.installationDir unchanged unless it contains a space, in which case it returns a
     * fixed path on Windows, or a zdesktop folder under sys.userHome elsewhere.
     */
    private Object eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        String s = context.getVariable("sys.installationDir").toString();
        // Example: on Linux, "/opt/my app" with home "/home/u" becomes "/home/u/zdesktop", and
        // "/opt/app" is returned as is.
        if (s.indexOf(" ") >= 0) {
        	if (com.install4j.api.Util.isWindows()) {
        		return "C:\\zimbra\\zdesktop";
        	}
        	String home = context.getVariable("sys.userHome").toString();
        	s = home + "/zdesktop";
        }    
        return s;
    }

    /**
     * Casts context and action in that order and returns the chosen path string through
     * PrimitiveWrapper.wrap.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
