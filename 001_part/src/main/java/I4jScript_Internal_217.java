/*
 * TestPrivForMac
 */

public class I4jScript_Internal_217 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * True on macOS or Windows, false on any other platform such as Linux; this is the exact
     * negation of the checks in I4jScript_Internal_221 and I4jScript_Internal_230.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        if (com.install4j.api.Util.isMacOS() || com.install4j.api.Util.isWindows()) {
        	return true;
        } else {		
        	return false;
        }
    }

    /**
     * Expects context then action in the array and returns the wrapped boolean.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
