import com.dalvonix.sdk.Sandbox;
import com.dalvonix.sdk.models.CommandResult;
import com.dalvonix.sdk.models.ExecutionResult;

/**
 * Creates a sandbox, runs a little Python, writes and reads a file, runs a command and prints the
 * sandbox's info; leaving the try block kills the sandbox. Usage: Quickstart API_KEY
 */
public class Quickstart {
    public static void main(String[] args) throws Exception {
        try (Sandbox sandbox = Sandbox.create("python", args[0])) {
            ExecutionResult result = sandbox.runCode("squares = [n * n for n in range(5)]\nprint(sum(squares))\nsquares");
            System.out.println("Python printed: " + result.getStdout().trim());
            System.out.println("Its last value: " + result.getRichOutputs().get(0).getData());

            sandbox.files().write("/workspace/hello.txt", "Hello from the SDK");
            System.out.println("The file reads: " + sandbox.files().read("/workspace/hello.txt"));

            CommandResult command = sandbox.commands().run("wc -c hello.txt");
            System.out.println("The command printed: " + command.getStdout().trim());

            System.out.println("The sandbox: " + sandbox.getInfo());
        }
    }
}
