/*
 * Returns true only when the keepUserData installer variable is false, so a screen condition built
 * on it passes when user data is not kept.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_241 extends Script {
    private boolean eval(InstallerContext __context_, InstallerScreen __screen_) throws Exception {
        return !__context_.getBooleanVariable("keepUserData");
    }

    /**
     * Casts the first argument to the installer context and the second to the screen before
     * delegating to eval.
     */
    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallerScreen)__args_[1]));
    }
}
