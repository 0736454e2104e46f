// Start of the stand-ins (not a stand-in itself): runs the backend stand-in (Backend) and the provider
// stand-in (Provider) on 127.0.0.1 until killed.
package stubs;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

/** Arguments: [backendPort (8780)] [providerPort (8781)] [dataDir (stubs/data)]; port 0 picks a free one. */
public final class StandIns {
    public static void main(String[] args) throws Exception {
        int backendPort = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        int providerPort = args.length > 1 ? Integer.parseInt(args[1]) : 8781;
        Path data = Path.of(args.length > 2 ? args[2] : "stubs/data");
        Provider provider = new Provider(providerPort, data);
        provider.start();
        Backend backend = new Backend(backendPort, data, provider.baseUrl());
        backend.start();
        System.out.println("Backend stand-in:  " + backend.baseUrl());
        System.out.println("Provider stand-in: " + provider.baseUrl());
        System.out.println("  M3U list:  " + provider.baseUrl() + "/kanali.m3u");
        System.out.println("  Xtream:    " + provider.baseUrl() + "  (users in " + data.resolve("provider.json") + ")");
        new CountDownLatch(1).await();
    }
}
