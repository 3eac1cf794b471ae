/*
 * STAND-IN for the TV's own ADB daemon (adbd on 127.0.0.1:5555), a device service that isn't here.
 * It speaks enough of the ADB transport for dadb (CNXN handshake with the AUTH exchange: a signed
 * token from a key it accepted before, or a new public key that it accepts as the TV's "Allow"
 * prompt would; OPEN of "shell,v2,raw:" streams, shell v2 stdout/exit packets, OKAY and CLSE)
 * and hands each shell command to the device it stands for: the PackageManager it is given (under
 * Robolectric, the running app's). Only the package commands that ForceHomeLauncher sends are known.
 */
package adb;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdbDaemon {
    private static final int CNXN = 0x4e584e43;
    private static final int AUTH = 0x48545541;
    /** DER prefix of a SHA-1 DigestInfo: adb signs the token as if it were a SHA-1 digest. */
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int CLSE = 0x45534c43;
    private static final int WRTE = 0x45545257;
    private static final String BANNER = "device::ro.product.name=tv;ro.product.model=ElroBex stand-in;"
            + "ro.product.device=tv;features=shell_v2,cmd\0";

    private final PackageManager pm;
    private final List<PublicKey> allowedKeys = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public AdbDaemon(PackageManager pm) {
        this.pm = pm;
    }

    public AdbDaemon start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5555));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "adbd-conn").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "adbd");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int nextId = 1;
            byte[] token = new byte[20];
            while (true) {
                // The magic and checksum fields are never checked here, unlike a real adbd, which
                // rejects a packet whose magic is not the complement of its command.
                int[] h = readHeader(in);
                byte[] payload = new byte[h[3]];
                in.readFully(payload);
                boolean signed = h[0] == AUTH && h[1] == 2 && signedByAllowedKey(token, payload);
                if (h[0] == CNXN || (h[0] == AUTH && h[1] == 2 && !signed)) {
                    new SecureRandom().nextBytes(token);
                    write(out, AUTH, 1, 0, token);
                } else if (signed || (h[0] == AUTH && h[1] == 3)) {
                    if (!signed) allowedKeys.add(parseAdbKey(payload));
                    write(out, CNXN, 0x01000001, 1024 * 1024, BANNER.getBytes(StandardCharsets.UTF_8));
                } else if (h[0] == OPEN) {
                    String dest = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                    int local = nextId++;
                    // Any service that does not start with shell is refused with CLSE, unlike a
                    // real adbd, which also serves sync:, tcp: and others.
                    if (!dest.startsWith("shell")) {
                        write(out, CLSE, 0, h[1], new byte[0]);
                        continue;
                    }
                    write(out, OKAY, local, h[1], new byte[0]);
                    ByteArrayOutputStream stdout = new ByteArrayOutputStream();
                    // The command runs to completion before anything is sent, and stdout and the
                    // exit code go out in one WRTE with no stderr packet. A real adbd instead
                    // streams output as the command produces it.
                    int exit = run(dest.substring(dest.indexOf(':') + 1), stdout);
                    ByteArrayOutputStream packets = new ByteArrayOutputStream();
                    shellPacket(packets, 1, stdout.toByteArray());
                    shellPacket(packets, 3, new byte[]{(byte) exit});
                    write(out, WRTE, local, h[1], packets.toByteArray());
                    write(out, CLSE, local, h[1], new byte[0]);
                } else if (h[0] == WRTE) {
                    write(out, OKAY, h[2], h[1], new byte[0]);
                }
                // OKAY and CLSE from the host need no answer: each shell stream is already closed.
            }
        } catch (IOException disconnected) {
            // The host closed the connection.
        }
    }

    private boolean signedByAllowedKey(byte[] token, byte[] signature) {
        for (PublicKey key : allowedKeys) {
            try {
                Signature rsa = Signature.getInstance("NONEwithRSA");
                rsa.initVerify(key);
                rsa.update(SHA1_INFO);
                rsa.update(token);
                if (rsa.verify(signature)) return true;
            } catch (GeneralSecurityException wrongKey) {
                // Try the next key.
            }
        }
        return false;
    }

    /**
     * adb's public key: base64 of (word count, n0inv, modulus words, rr words, exponent), all
     * little-endian 32-bit words, then " user@host".
     */
    private static PublicKey parseAdbKey(byte[] payload) throws IOException {
        String text = new String(payload, StandardCharsets.UTF_8).trim().split("[\\s\0]")[0];
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        byte[] modulus = new byte[words * 4];
        for (int i = modulus.length - 1; i >= 0; i--) modulus[i] = b.get();
        b.position(b.position() + words * 4);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(b.getInt())));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static int[] readHeader(DataInputStream in) throws IOException {
        byte[] raw = new byte[24];
        in.readFully(raw);
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        return new int[]{b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt()};
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int sum = 0;
        for (byte x : payload) sum += x & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command);
        b.put(payload);
        out.write(b.array());
        out.flush();
    }

    private static void shellPacket(ByteArrayOutputStream out, int id, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) id).putInt(data.length).put(data);
        out.write(b.array(), 0, b.capacity());
    }

    /** Runs one shell command on the device; prints to out and answers the exit code. */
    private int run(String command, ByteArrayOutputStream out) {
        List<String> args = new ArrayList<>();
        // Quotes are simply deleted from each whitespace-split word, not parsed as a real shell
        // would, so a quoted argument that contains spaces ends up split apart.
        for (String t : command.trim().split("\\s+")) args.add(t.replace("'", "").replace("\"", ""));
        String joined = String.join(" ", args);
        try {
            if (joined.startsWith("pm disable-user") || joined.startsWith("pm enable")) {
                String pkg = args.get(args.size() - 1);
                boolean enable = args.get(1).equals("enable");
                pm.getPackageInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS);
                pm.setApplicationEnabledSetting(pkg, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                print(out, "Package " + pkg + " new state: " + (enable ? "enabled" : "disabled-user"));
            } else if (joined.startsWith("pm clear-default-activity")) {
                String pkg = args.get(args.size() - 1);
                pm.getPackageInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS);
                pm.clearPackagePreferredActivities(pkg);
            } else if (joined.startsWith("cmd package set-home-activity")) {
                setHome(args.size() > 3 && !args.get(args.size() - 1).isEmpty()
                        && !args.get(args.size() - 1).equals("0") ? args.get(args.size() - 1) : null);
                print(out, "Success");
            } else if (joined.startsWith("cmd package resolve-activity")) {
                Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                String last = args.get(args.size() - 1);
                if (!last.startsWith("android.intent.")) home.setPackage(last);
                ResolveInfo r = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
                print(out, r == null || r.activityInfo == null ? "No activity found"
                        : new ComponentName(r.activityInfo.packageName, r.activityInfo.name).flattenToShortString());
            } else {
                // Only the pm and cmd package forms above are understood, and every other command
                // answers 127, where a real device's shell would run it.
                print(out, "/system/bin/sh: " + args.get(0) + ": inaccessible or not found");
                return 127;
            }
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            print(out, "Error: Unknown package or component: " + e.getMessage());
            return 255;
        } catch (IllegalArgumentException e) {
            print(out, "Error: " + e.getMessage());
            return 255;
        }
    }

    /** Makes the component the preferred HOME activity; null clears every HOME preference. */
    private void setHome(String flat) throws PackageManager.NameNotFoundException {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<ComponentName> preferred = new ArrayList<>();
        pm.getPreferredActivities(new ArrayList<>(List.of(filter)), preferred, null);
        for (ComponentName c : preferred) pm.clearPackagePreferredActivities(c.getPackageName());
        if (flat == null) return;
        ComponentName home = ComponentName.unflattenFromString(flat);
        if (home == null) throw new IllegalArgumentException("Bad component: " + flat);
        ActivityInfo info = pm.getActivityInfo(home, 0);
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(info.packageName, info.name));
    }

    private static void print(ByteArrayOutputStream out, String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
