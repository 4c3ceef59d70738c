/*
 * Prepare32bit6
 */

public class I4jScript_Internal_211 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * True only on macOS, as reported by install4j's Util; the context and action arguments are
     * not used.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        return com.install4j.api.Util.isMacOS();
    }

    /**
     * Casts the two arguments in context-then-action order and returns the wrapped boolean.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
