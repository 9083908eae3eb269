// Example of a caller: sends each COMMAND to the server as a frame and prints each response
// on its own line.
// Run: java -cp target/classes examples/SendCommands.java HOST PORT COMMAND...
import com.soldanor.comm.CommClient;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SendCommands {

    public static void main(String[] args) throws Exception {
        CommClient client = new CommClient();
        if(client.connect(args[0], Integer.parseInt(args[1])) != 0) {
            System.err.println("could not connect to " + args[0] + ":" + args[1]);
            System.exit(1);
        }
        CountDownLatch responses = new CountDownLatch(args.length - 2);
        client.registerResponseListener(line -> {
            System.out.println(line);
            responses.countDown();
        });
        // 応答を待ち終えたら受信スレッドを残さずに終了する
        client.setDaemon(true);
        client.start();
        for(int i = 2; i < args.length; i++) {
            client.sendCommand(args[i]);
        }
        responses.await(5, TimeUnit.SECONDS);
    }
}
