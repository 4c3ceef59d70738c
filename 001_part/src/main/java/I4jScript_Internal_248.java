/*
 * Performs the same error-flag check for a screen: false while the context reports an error, such
 * as a failed Derby setup script, and true again once I4jScript_Internal_243 clears the flag.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_248 extends Script {
    private boolean eval(InstallerContext __context_, InstallerScreen __screen_) throws Exception {
                if (__context_.isErrorOccurred())
                    return false;
                return true;
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallerScreen)__args_[1]));
    }
}
