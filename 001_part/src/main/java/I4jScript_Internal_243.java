import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_243 extends Script {
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
                // Clears the shared error flag that isErrorOccurred conditions read, so an earlier
                // failure stops blocking them.
                context.setErrorOccurred(false);
		return true;
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallAction)__args_[1]));
    }
}
