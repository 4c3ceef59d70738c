/*
 * ChownInstallDir
 */

public class I4jScript_Internal_222 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * True on every platform except macOS, so Windows and Linux both give true.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        return !com.install4j.api.Util.isMacOS();
    }

    /**
     * Casts context and action in array order and wraps the negated macOS check.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
