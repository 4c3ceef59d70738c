/*
 * Returns false while the context's shared error flag is set, which the Derby setup script does on
 * failure and I4jScript_Internal_243 undoes; otherwise returns true.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_247 extends Script {
    private boolean eval(InstallerContext __context_, InstallAction __action_) throws Exception {
                if (__context_.isErrorOccurred())
                    return false;
                return true;
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallAction)__args_[1]));
    }
}
