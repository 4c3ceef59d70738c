/**
 * Script to configure log4j for install and uninstall
 *
 */

public class I4jScript_Internal_209 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * Configures log4j with its basic setup and always returns true, so success never depends on
     * logging.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        org.apache.log4j.BasicConfigurator.configure();
        return true;
    }

    /**
     * Casts objects[0] to the installer context and objects[1] to the action, so callers must pass
     * them in that order; the result is returned through PrimitiveWrapper.wrap.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
