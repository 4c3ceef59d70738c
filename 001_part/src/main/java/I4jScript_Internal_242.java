/*
 * Works out the installation directory to use: it keeps sys.installationDir as it is unless that
 * path holds a space, in which case a fixed per-platform location replaces it.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_242 extends Script {
    private Object eval(InstallerContext __context_, InstallAction __action_) throws Exception {
                String loc = __context_.getVariable("sys.installationDir").toString();
                // an installation directory containing spaces is replaced by a fixed location
                if ( loc.indexOf(" ") >= 0 ) {
                    // On Windows a fixed path on drive C is used; elsewhere the directory is
                    // zdesktop under sys.userHome, so a home of /home/u gives /home/u/zdesktop.
                    if ( Util.isWindows() ) {
                        loc = "C:\\zimbra\\zdesktop";
                    } else {
                        loc = __context_.getVariable("sys.userHome").toString() + "/" + "zdesktop";
                    }
                }
		return loc;
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallAction)__args_[1]));
    }
}
