// Stand-in for the installer that install4j builds around the scripts of 001_part: it runs them with
// the real install4j runtime and a context that holds only what they call (variables, compiler
// variables, messages, language id, destination files, application id and the error flag).
package com.lorlanix.installer;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.Script;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class InstallerRun implements InvocationHandler {

    final Map<String, Object> variables = new HashMap<>();
    final Map<String, String> compilerVariables = new HashMap<>();
    final Map<String, String> messages = new HashMap<>();
    String languageId = "en_US";
    String applicationId = "lorlanix-desktop";
    File destination;
    boolean errorOccurred;

    /** An installer in console mode: its messages and questions go to the terminal. */
    public InstallerRun(File destination) {
        InstallerUtil.setConsole(true);
        this.destination = destination;
        variables.put("sys.installationDir", destination.getPath());
        variables.put("sys.userHome", System.getProperty("user.home"));
    }

    public InstallerContext context() {
        return (InstallerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { InstallerContext.class }, this);
    }

    /** Runs script I4jScript_Internal_number as the installer does, and returns its result. */
    public Object run(int number) throws Exception {
        Script script = (Script) Class.forName("I4jScript_Internal_" + number).getDeclaredConstructor().newInstance();
        return script.evaluate(context(), null, null);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
        case "getVariable":
            return variables.get(args[0]);
        case "getBooleanVariable":
            return Boolean.valueOf(String.valueOf(variables.get(args[0])));
        case "setVariable":
            variables.put((String) args[0], args[1]);
            return null;
        case "getCompilerVariable":
            return compilerVariables.get(args[0]);
        case "getMessage":
            return messages.getOrDefault(args[0], (String) args[0]);
        case "getLanguageId":
            return languageId;
        case "getDestinationFile":
            return new File(destination, args[0].toString());
        case "getApplicationId":
            return applicationId;
        case "isErrorOccurred":
            return errorOccurred;
        case "setErrorOccurred":
            errorOccurred = (Boolean) args[0];
            return null;
        case "toString":
            return "installer context for " + destination;
        default:
            throw new UnsupportedOperationException(method.getName());
        }
    }

    /**
     * Usage: InstallerRun -dest DIR [-lang ID] [-appid ID] [NAME=VALUE | compiler:NAME=VALUE |
     * message:KEY=TEXT]... SCRIPT_NUMBER...
     * Sets the variables, then runs each script in turn and prints its result.
     */
    public static void main(String[] args) throws Exception {
        InstallerRun installer = new InstallerRun(new File("."));
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-dest")) {
                installer.destination = new File(args[++i]);
                installer.variables.put("sys.installationDir", installer.destination.getPath());
            } else if (arg.equals("-lang")) {
                installer.languageId = args[++i];
            } else if (arg.equals("-appid")) {
                installer.applicationId = args[++i];
            } else if (arg.indexOf('=') > 0) {
                String name = arg.substring(0, arg.indexOf('='));
                String value = arg.substring(arg.indexOf('=') + 1);
                if (name.startsWith("compiler:")) {
                    installer.compilerVariables.put(name.substring(9), value);
                } else if (name.startsWith("message:")) {
                    installer.messages.put(name.substring(8), value);
                } else {
                    installer.variables.put(name, value);
                }
            } else {
                System.out.println(arg + ": " + installer.run(Integer.parseInt(arg)));
            }
        }
        System.out.println("errorOccurred: " + installer.errorOccurred);
        System.out.println("variables: " + installer.variables);
    }
}
