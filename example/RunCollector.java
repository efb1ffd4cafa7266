import com.ibm.jac.Message;
import java.util.Vector;
import unix.any.InstalledPackagesV2;

/**
 * Does the collector host's part: creates the collector, hands it the PRECEDENCE_ORDER=N
 * arguments (a repeated argument gives several values), runs it and prints what it returns.
 */
public class RunCollector {

  public static void main(String[] args) {
    InstalledPackagesV2 collector = new InstalledPackagesV2();
    Vector values = new Vector();
    for (String arg : args) {
      if (arg.startsWith("PRECEDENCE_ORDER=")) {
        values.add(arg.substring("PRECEDENCE_ORDER=".length()));
      }
    }
    collector.setParameterValues("PRECEDENCE_ORDER", values);
    System.out.println(collector.getDescription() + "\trelease " + collector.getReleaseNumber()
        + "\t" + String.join(" ", collector.getCompatibleOS()) + "\tparameters "
        + collector.getParameters());
    for (Message message : collector.executeV2()) {
      if (message.getMessageId() != null) {
        System.out.println(message.getMessageId() + "\t" + message.getText());
      } else {
        System.out.println(message.getTableName());
      }
      for (Object row : message.getDataVector()) {
        System.out.println("\t" + String.join("\t", (String[]) row));
      }
    }
  }
}
