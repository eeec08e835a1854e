// Stand-in for the ELM327 Bluetooth adapter and the car behind it (a device: not rebuilt). A
// Robolectric shadow of BluetoothDevice whose insecure RFCOMM socket is served by an adapter
// thread that answers as an ELM327 does, from the car data in stubs/car.properties or in the file
// that the system property "car" names.
package elm327;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowElm327Device extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // as the framework does with the phone's Bluetooth switched off
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
        // The uuid is ignored and every call gets a socket served by a new Adapter thread, whereas
        // on Android the uuid selects the remote service that the socket connects to.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        new Adapter(socket).start();
        return socket;
    }

    /**
     * Car data: each line is "module.request=answer", the module being the second byte of the ATSH
     * header and the request its hex bytes without spaces, as in 15.1802FF00=58 00.
     */
    private static Properties carData() throws IOException {
        Properties car = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("car", "stubs/car.properties"))) {
            car.load(in);
        }
        return car;
    }

    private static final class Adapter extends Thread {
        private final BluetoothSocket socket;
        private final ShadowBluetoothSocket link;
        private String module = "";
        private final Set<String> cleared = new HashSet<>();

        Adapter(BluetoothSocket socket) {
            this.socket = socket;
            this.link = Shadow.extract(socket);
            setDaemon(true);
        }

        @Override
        public void run() {
            StringBuilder request = new StringBuilder();
            boolean opened = false;
            try {
                Properties car = carData();
                InputStream fromPhone = link.getOutputStreamSink();
                OutputStream toPhone = link.getInputStreamFeeder();
                while (!opened || socket.isConnected()) {
                    opened |= socket.isConnected();
                    if (fromPhone.available() == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    int b = fromPhone.read();
                    if (b < 0) return;
                    if (b == '\n' || b == 0) continue;
                    if (b != '\r') {
                        request.append((char) b);
                        continue;
                    }
                    String line = request.toString().trim();
                    request.setLength(0);
                    String answer = line + "\r" + answer(car, line.toUpperCase()) + "\r\r>";
                    toPhone.write(answer.getBytes(StandardCharsets.US_ASCII));
                    toPhone.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the phone closed the link
            }
        }

        private String answer(Properties car, String line) {
            if (line.equals("ATZ")) return "ELM327 v1.5";
            if (line.startsWith("ATSH")) {
                String header = line.substring(4).replace(" ", "");
                module = header.length() >= 4 ? header.substring(2, 4) : "";
                return "OK";
            }
            if (line.startsWith("AT")) return "OK";
            String request = line.replace(" ", "");
            if (request.startsWith("18") && cleared.contains(module)) return "58 00";
            String answer = car.getProperty(module + "." + request);
            if (answer == null) return "NO DATA";
            if (request.startsWith("14") && !answer.startsWith("7F")) cleared.add(module);
            return answer;
        }
    }
}
