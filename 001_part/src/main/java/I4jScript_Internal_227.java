/*
 * TestUninstallerFile
 */

public class I4jScript_Internal_227 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * On macOS, returns true only when no file or directory named uninstall exists directly in
     * sys.installationDir; every other platform returns false.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        if (com.install4j.api.Util.isMacOS()) {
        	String idir = context.getVariable("sys.installationDir").toString();
        	// Joins with "/", so "/Applications/App" is checked as "/Applications/App/uninstall";
        	// a missing sys.installationDir makes toString throw.
        	java.io.File uninst = new java.io.File(idir + "/uninstall");
        	if (uninst.exists()) {
        		return false;
        	} else {
        		return true;
        	}
        } else {
        	return false;
        }
    }

    /**
     * Casts context and action in that order and wraps the result.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
