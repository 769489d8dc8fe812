/*
 * Validates a connection's resolved addresses before it connects, running as a task over the
 * NetConnection held by the owner adapter. Each address is checked against local, private,
 * multicast and reserved ranges. IPv6 addresses are also checked for an IPv4 address carried
 * inside them, as in mapped, 6to4 and Teredo forms. Accepted addresses go into conn.addresses, the
 * mode flags decide which stats are recorded, and connectNextAddress then starts the attempt.
 */
package app.net;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;

import codec.StringDecoder;

public final class AddressConnector
   implements Runnable {

   public final CallbackAdapter owner;
   public final InetAddress[] addresses;

   public AddressConnector(final CallbackAdapter owner, final InetAddress[] addresses) {
      this.owner = owner;
      this.addresses = addresses;
   }

   @Override
   public final void run() {
      // The connection may already be closed when this task runs; in that case nothing is changed.
      final NetConnection conn = (NetConnection) owner.target;
      if (conn.closed) {
         return;
      }

      NetConnection.logWithConnection(new Object[] { conn, SecureConnection.log, Level.FINE, logTag,
            new Object[] { conn.manager, conn.name } });

      // When this flag is nonzero, both loops stop after their first element.
      final int flag = SecureConnection.flag;
      // A fresh list is made on each run, so addresses from an earlier resolution never carry
      // over.
      conn.addresses = new ArrayList<>();

      // Rejects local, reserved and special-purpose addresses.
      for (final InetAddress addr : addresses) {
         boolean blocked = addr != null && (addr.isAnyLocalAddress() || addr.isLoopbackAddress()
                        || addr.isLinkLocalAddress() || addr.isSiteLocalAddress() || addr.isMulticastAddress());
         if (!blocked) {
            final byte[] raw = addr != null ? addr.getAddress() : null;
            if (raw != null) {
               int len = raw.length;
               // A 4-byte address is packed into a number and checked as IPv4. A 16-byte address
               // is checked for an embedded IPv4 address and then for reserved IPv6 prefixes.
               if (len == 4) {
                  blocked = BufferUtil.isReservedIpv4(new Object[] { BufferUtil.packIpv4(new Object[] { raw, 0 }) });
               } else if (len == 16) {
                  boolean embeddedReserved;
                  if (raw[0] == 0 && raw[1] == 0 && raw[2] == 0 && raw[3] == 0
                     && raw[4] == 0 && raw[5] == 0 && raw[6] == 0 && raw[7] == 0
                     && raw[8] == 0 && raw[9] == 0
                     && (raw[10] & 0xff) == 0xff
                     && (raw[11] & 0xff) == 0xff) {
                     // ::ffff:0:0/96 IPv4-mapped
                     embeddedReserved = BufferUtil.isReservedIpv4At(new Object[] { raw, 12 });
                  } else if (raw[0] == 0 && (raw[1] & 0xff) == 100
                     && BufferUtil.matchesPrefix(new Object[] { raw, new byte[]{}, 96 })) {
                     // Under the 96-bit prefix, the embedded IPv4 address is the last four bytes.
                     embeddedReserved = BufferUtil.isReservedIpv4At(new Object[] { raw, 12 });
                  } else if (raw[0] == 0 && (raw[1] & 0xff) == 100
                     && BufferUtil.matchesPrefix(new Object[] { raw, new byte[]{}, 48 })) {
                     // /48 prefix: the IPv4 address is split around the zero byte 8
                     embeddedReserved = BufferUtil.isReservedIpv4(new Object[] { (raw[6] & 0xffL) << 24
                           | (raw[7] & 0xffL) << 16 | (raw[9] & 0xffL) << 8 | raw[10] & 0xffL });
                  } else if (raw[0] == 32 && raw[1] == 2) {
                     // 2002::/16 6to4
                     embeddedReserved = BufferUtil.isReservedIpv4At(new Object[] { raw, 2 });
                  } else if (raw[0] == 32 && raw[1] == 1) {
                     // 2001::/32 Teredo, client address stored inverted in the last four bytes
                     embeddedReserved = BufferUtil.matchesPrefix(new Object[] { raw, new byte[]{}, 32 })
                        && BufferUtil.isReservedIpv4(new Object[] { ((raw[12] ^ 0xff) & 0xffL) << 24
                              | ((raw[13] ^ 0xff) & 0xffL) << 16 | ((raw[14] ^ 0xff) & 0xffL) << 8
                              | (raw[15] ^ 0xff) & 0xffL });
                  } else {
                     embeddedReserved = false;
                  }
                  // Byte values are signed here. For example, fd12:: has raw[0] equal to -3, and
                  // -3 & 0xfe gives 252, so the address is blocked as unique-local.
                  blocked =
                        embeddedReserved
                     // 100::/64 discard-only
                     || (raw[0] == 1 && raw[1] == 0 && raw[2] == 0 && raw[3] == 0
                        && raw[4] == 0 && raw[5] == 0 && raw[6] == 0 && raw[7] == 0)
                     // 2001:db8::/32, 2001:2::/48, 2001:20::/28
                     || (raw[0] == 32 && raw[1] == 1
                        && ((raw[2] == 13 && raw[3] == -72) || (raw[2] == 0 && raw[3] == 2)
                           || (raw[2] == 0 && (raw[3] & 0xf0) == 32)))
                     // fec0::/10 site-local
                     || (raw[0] == -2 && (raw[1] & 0xc0) == 192)
                     // fc00::/7 unique-local
                     || (raw[0] & 0xfe) == 252;
               }
            }
         }
         // One blocked address closes the whole connection with reason 10 instead of being
         // skipped, so no later address is tried.
         if (blocked) {
            NetConnection.logMessage(new Object[] { SecureConnection.log, Level.WARNING,
                  NetConnection.strings[15] + addr.getHostAddress() + NetConnection.strings[7],
                  new Object[] { conn } });
            conn.closeWithReason(new Object[] { 10 });
            return;
         }
         conn.addresses.add(addr);
         if (flag != 0) {
            break;
         }
      }

      // An empty input array leaves the list empty, and the connection closes with reason 4.
      if (conn.addresses.size() <= 0) {
         conn.closeWithReason(new Object[] { 4 });
         return;
      }

      // The stats object is replaced on every run, so nothing recorded by an earlier attempt
      // survives.
      conn.stats = new ConnectResult();

      // Bit 0 of the mode flags records one formatted address-and-port entry per accepted address,
      // in the same order as conn.addresses.
      if ((conn.mode.flags & 1) == 1) {
         conn.stats.entries = new ArrayList<>();
         for (final Object item : conn.addresses) {
            InetAddress addr = (InetAddress) item;
            String entry = NetConnection.formatAddress(new Object[] { addr, conn.port });
            conn.stats.entries.add(entry);
            if (flag != 0) {
               break;
            }
         }
      }

      if ((conn.mode.flags & 0x10) == 0x10) {
         // Bit 4 records the milliseconds elapsed since connectStart, cast to int. This must
         // happen before connectStart is reset below, or the value would be measured from zero.
         conn.stats.elapsed = (int) (System.currentTimeMillis() - conn.connectStart);
      }

      conn.connectStart = 0L;

      // The connection attempt starts only after the address list and stats are complete.
      conn.connectNextAddress();
   }

   /**
    * Filled once at class load by XORing each character with a seven-step cycle chosen by its
    * position, then passing the result through StringDecoder. It serves as the log message tag at
    * the start of run.
    */
   public static final String logTag;
   static {
      char[] chars = ""
            .toCharArray();
      int count = chars.length;
      int pos = 0;
      if (count <= 1 || count > pos) {
         do {
            int next = pos;
            while (true) {
               char ch = chars[pos];
               int slot = next % 7;
               chars[pos] = (char) (ch ^ (slot != 0
                     ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 78 : 125 : 64 : 71 : 9 : 114 : 53));
               next++;
               if (count != 0) {
                  break;
               }
               pos = count;
            }
            pos = next;
         } while (count > pos);
      }
      logTag = StringDecoder.decode(chars);
   }
}
