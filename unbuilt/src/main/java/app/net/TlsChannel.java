package app.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import codec.StringDecoder;

public final class TlsChannel {

   // When set, the fall-through branches below are taken instead of resuming the loops.
   public static boolean toggle;

   public static final String[] strings;

   public SocketChannel channel;
   public Socket        socket;
   public InputStream   input;
   public OutputStream  output;
   public SSLEngine     engine;
   public ByteBuffer    appOut;
   public ByteBuffer    netOut;
   public ByteBuffer    appIn;
   public ByteBuffer    netIn;

   public byte[]        readBuf;

   static {
      String[] table = new String[19];
      String packed = "";
      int end = 524;
      int pos = -1;
      char len = 'F';
      int index = 0;
      outer:
      while (true) {
         int start = pos + 1;
         String chunk = packed.substring(start, start + len);
         int phase = -1;
         while (true) {
            char[] chars = chunk.toCharArray();
            int count = chars.length;
            int at = 0;
            int mode;
            if (count <= 1) {
               mode = 1;
            } else {
               mode = 0;
            }
            while (true) {
               if (mode != 0) {
                  int next = at;
                  while (true) {
                     char ch = chars[at];
                     int slot = next % 7;
                     chars[at] = (char) (ch ^ (slot != 0
                           ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 42 : 9 : 93 : 31 : 54 : 124 : 70));
                     next++;
                     if (count != 0) {
                        break;
                     }
                     at = count;
                  }
                  at = next;
                  mode = 0;
                  continue;
               }
               if (count <= at) {
                  String decoded = StringDecoder.decode(chars);
                  int nextIndex;
                  int nextPos;
                  if (phase != 0) {
                     nextIndex = index + 1;
                     table[index] = decoded;
                     pos = start + len;
                     if (pos < end) {
                        len = packed.charAt(pos);
                        index = nextIndex;
                        continue outer;
                     }
                     packed = "";
                     nextPos = -1;
                     len = '\u0005';
                     end = 54;
                  } else {
                     nextIndex = index + 1;
                     table[index] = decoded;
                     nextPos = start + len;
                     if (nextPos >= end) {
                        strings = table;
                        break outer;
                     }
                     len = packed.charAt(nextPos);
                  }
                  index = nextIndex;
                  start = nextPos + 1;
                  chunk = packed.substring(start, start + len);
                  phase = 0;
                  break;
               }
               mode = 1;
            }
         }
      }
   }

   public final boolean doHandshake(final Object... args) throws IOException {
      var channel = (SocketChannel) args[0];
      var engine = (SSLEngine) args[1];

      boolean truth = toggle;

      var handshakeStatus = engine.getHandshakeStatus();
      var engineResult = (SSLEngineResult) null;
      ((Buffer) netOut).clear();
      ((Buffer) netIn).clear();

      while (   (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED)
             && ((handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) || truth)) {

         if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {

            ((Buffer) netIn).flip();

            if (!netIn.hasRemaining()
                  || (engineResult != null && engineResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)) {

               // Adjusts the inbound buffer through reflectively resolved ByteBuffer methods.
               try {

                  var reflectedFlag = (Boolean) ByteBuffer.class.getMethod(HashUtil.resolveMember(ByteBuffer.class, strings[16], new Class[0])).invoke(netIn);

                  if (!reflectedFlag) {
                     ByteBuffer.class.getMethod(HashUtil.resolveMember(ByteBuffer.class, strings[2], new Class[0])).invoke(netIn);
                  }

                  if (reflectedFlag || truth) {
                     var firstValue = (Integer) ByteBuffer.class.getMethod(HashUtil.resolveMember(ByteBuffer.class, strings[12], new Class[0])).invoke(netIn);

                     ByteBuffer.class.getMethod(HashUtil.resolveMember(ByteBuffer.class, strings[13], new Class[] { int.class }), int.class)
                        .invoke(netIn, firstValue);

                     var secondValue = (Integer) ByteBuffer.class.getMethod(HashUtil.resolveMember(ByteBuffer.class, strings[4], new Class[0])).invoke(netIn);

                     ByteBuffer.class.getMethod(HashUtil.resolveMember(ByteBuffer.class, strings[17], new Class[] { int.class }), int.class)
                        .invoke(netIn, secondValue);
                  }
               } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                  ex.printStackTrace();
               }

               socket.setSoTimeout(30000);

               int read = input.read(readBuf, 0, netIn.remaining());

               socket.setSoTimeout(0);

               if (read < 0) {
                  if (engine.isInboundDone() && engine.isOutboundDone()) {
                     return false;
                  }

                  try {
                     engine.closeInbound();
                  } catch (final SSLException ex) {
                  }

                  engine.closeOutbound();
                  var closingStatus = engine.getHandshakeStatus();
                  if (!truth) {
                     handshakeStatus = closingStatus;
                     continue;
                  }
               }

               netIn.put(readBuf, 0, read);
               ((Buffer) netIn).flip();
            }

            engineResult = engine.unwrap(netIn, appIn);
            netIn.compact();

            handshakeStatus = engineResult.getHandshakeStatus();

            switch (engineResult.getStatus()) {

            case OK:
               if (!truth) {
                  break;
               }

            case BUFFER_OVERFLOW:
               appIn = BufferUtil.growAppIn(new Object[] { engine, appIn });
               if (!truth) {
                  break;
               }

            case BUFFER_UNDERFLOW:
               netIn = BufferUtil.growNetIn(new Object[] { engine, netIn });
               readBuf = new byte[netIn.capacity()];

               if (!truth) {
                  break;
               }

            case CLOSED:
               if (engine.isOutboundDone()) {
                  return false;
               }

               engine.closeOutbound();
               handshakeStatus = engine.getHandshakeStatus();
               if (!truth) {
                  break;
               }

            default:
               throw new IllegalStateException(strings[11]);
            }

         } else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            ((Buffer) netOut).clear();

            try {
               ((Buffer) appOut).position(appOut.limit());
               engineResult = engine.wrap(appOut, netOut);
               handshakeStatus = engineResult.getHandshakeStatus();
            } catch (final SSLException ex) {
               engine.closeOutbound();
               handshakeStatus = engine.getHandshakeStatus();
               if (!truth) {
                  continue;
               }
            }

            switch (engineResult.getStatus()) {

            case OK:
               ((Buffer) netOut).flip();
               socket.setSoTimeout(30000);
               output.write(netOut.array(), 0, netOut.limit());
               output.flush();
               socket.setSoTimeout(0);
               if (!truth) {
                  break;
               }

            case BUFFER_OVERFLOW:
               netOut = BufferUtil.growNetOut(new Object[] { engine, netOut });
               if (!truth) {
                  break;
               }

            case BUFFER_UNDERFLOW:
               throw new IllegalStateException(strings[0]);

            case CLOSED:
               try {
                  ((Buffer) netOut).flip();

                  while (netOut.hasRemaining()) {
                     channel.write(netOut);
                     if (truth) {
                        break;
                     }
                  }

                  ((Buffer) netIn).clear();
                  continue;
               } catch (final Exception e) {
                  handshakeStatus = engine.getHandshakeStatus();
                  if (!truth) {
                     break;
                  }
               }

            default:
               throw new IllegalStateException(strings[15]);
            }

         } else {
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
               var task = (Runnable) null;
               do {
                  task = engine.getDelegatedTask();
                  if (task == null) {
                     break;
                  }
                  task.run();
               } while (!truth);
               handshakeStatus = engine.getHandshakeStatus();
               if (!truth) {
                  continue;
               }
            }
            throw new RuntimeException(strings[8]);
         }
      }
      return true;
   }

   public final void shutdown(final Object... args) throws IOException {
      var channel = (SocketChannel) args[0];
      var engine = (SSLEngine) args[1];

      engine.closeOutbound();
      try {
         doHandshake(channel, engine);
      } finally {
         channel.close();
      }
   }

   // Unwraps buffered inbound data, reading more from the socket when needed.
   public final ByteBuffer readAppData() {
      try {
         var channel = this.channel;
         var engine = this.engine;

         ((Buffer) appIn).clear();
         boolean truth = toggle;

         ((Buffer) netIn).flip();

         do {
            if (!netIn.hasRemaining()) {
               break;
            }
            var unwrapResult = engine.unwrap(netIn, appIn);
            switch (unwrapResult.getStatus()) {

            case OK: {
               netIn.compact();
               ((Buffer) appIn).flip();
               return appIn;
            }

            case BUFFER_OVERFLOW: {
               appIn = BufferUtil.growAppIn(new Object[] { engine, appIn });

               if (!truth) {
                  continue;
               }
            }
            case BUFFER_UNDERFLOW: {
               netIn.compact();

               if (    engine.getSession()
                      .getPacketBufferSize()
                   >  netIn.capacity()) {
                  netIn = BufferUtil.growNetIn(new Object[] { engine, netIn });
                  readBuf = new byte[netIn.capacity()];
               }

               int read = readFromSocket(netIn);

               if (read >= 0) {
                  ((Buffer) netIn).flip();
               } else {
                  try {
                     engine.closeInbound();
                  } catch (final Exception e) {}

                  shutdown(channel, engine);

                  throw new EOFException(strings[10]);
               }

               if (!truth) {
                  continue;
               }
            }
            case CLOSED: {
               shutdown(channel, engine);
               throw new EOFException(strings[6]);
            }

            default:
               throw new IllegalStateException(strings[18]);
            }
         } while (!truth);

         ((Buffer) netIn).clear();

         int read = readFromSocket(netIn);

         if (read >= 0) {
            var result = readAppData();

            if (StreamWriter.flag != 0) {
               toggle = !truth;
            }

            return result;
         }

         try {
            engine.closeInbound();
         } catch (final Exception e) {}

         shutdown(channel, engine);

         throw new EOFException(strings[1]);
      } catch (final Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final int readFromSocket(final Object... args) throws IOException {
      var buffer = (ByteBuffer) args[0];

      socket.setSoTimeout(30000);
      int read = input.read(readBuf, 0, buffer.remaining());
      socket.setSoTimeout(0);

      // A negative count signals end of stream; the caller handles it.
      if (read >= 0) {
         buffer.put(readBuf, 0, read);
      }
      return read;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }

}
