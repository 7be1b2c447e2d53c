/*
 * Supplies the MINA codec for both directions. The encoder writes either a cross-domain policy
 * reply or a length-prefixed MethodCall. The decoder reassembles length-prefixed frames into
 * MethodCall objects, or answers a policy request by writing an Integer to the session; that
 * Integer comes back through the encoder as the policy text, so both halves rely on that
 * convention. Decoding only happens while the session's "active" attribute is true.
 */
package ralreren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class DataConverter implements ProtocolCodecFactory {

    /**
     * Sent, followed by one zero byte, in reply to a policy request.
     */
    String policy = "<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"*\"/></cross-domain-policy>";

    public ProtocolEncoder getEncoder() throws Exception {
        return new ProtocolEncoderAdapter() {
            public void encode(IoSession ses, Object message, ProtocolEncoderOutput out)
                    throws Exception {
                // An Integer of any value selects the policy reply; the decoder writes one after
                // reading a zero-terminated request.
                if (message instanceof Integer) {
                    ByteBuffer buf = ByteBuffer.allocate(256, false);
                    buf.setAutoExpand(true);
                    DataOutputStream dout = new DataOutputStream(buf
                            .asOutputStream());
                    dout.writeBytes(policy);
                    dout.writeByte(0x00);
                    buf.flip();
                    out.write(buf);
                } else {
                    MethodCall methodCall = (MethodCall) message;
                    int len = methodCall.getLength();
                    // The buffer is exactly sized and auto-expand is off, so getLength must equal
                    // the number of bytes serialize writes or the write fails. A frame is a 4-byte
                    // big-endian length followed by the body, so a 20-byte body gives a 24-byte
                    // frame.
                    ByteBuffer buf = ByteBuffer.allocate(len + 4, false);
                    buf.setAutoExpand(false);
                    DataOutputStream dout = new DataOutputStream(buf.asOutputStream());
                    dout.writeInt(len);
                    methodCall.serialize(dout);
                    dout.close();
                    buf.flip();
                    out.write(buf);
                    }

            }
        };
    }

    public ProtocolDecoder getDecoder() throws Exception {
        return new CumulativeProtocolDecoder() {
            @Override
            protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
                    throws Exception {
                boolean decoded = false;
                // While the session is inactive nothing is consumed and false is returned, so the
                // bytes stay buffered.
                if (session.getAttribute("active").equals(true)) {

                    int pos = in.position();
                    if (in.remaining() >= 4) {
                        DataInputStream din = new DataInputStream(in
                                .asInputStream());

                        pos = in.position();
                        int len = in.getInt();
                        // "<pol" read as an int: a Flash policy-file request, answered with the policy
                        if (len == 1014001516) {
                            byte marker = 1;
                            // Consumes bytes up to and including the terminating zero.
                            while (marker != 0 && in.hasRemaining()) {
                                marker = in.get();
                            }
                            // the rest of a split request is waited for
                            if (marker != 0)
                                in.position(pos);
                            else
                                session.write(new Integer(0));

                        } else if (len < 0) {
                            // Discards all buffered input so nothing more is decoded from this
                            // stream before the session closes.
                            in.position(in.limit());
                            session.close();
                            throw new ProtocolDecoderException("Invalid message length: " + len);
                        } else {
                            int rem = in.remaining();
                            // An incomplete body rewinds to before the length, so the whole frame
                            // is read again once more bytes arrive; for example, len 10 with 6
                            // bytes left waits.
                            if (rem < len) {
                                in.position(pos);
                            } else {
                                // The call is bound to the ConnectionBase that Handler registered
                                // for this session; din reads from the buffer right after the
                                // length.
                                MethodCall mc = new MethodCall(Handler.connections.get(session));
                                out.write(mc.deserialize(din));
                                decoded = true;
                            }
                        }
                    } else {
                        // Fewer than 4 bytes are left in place for the next call.
                        in.position(pos);
                    }
                }
                return decoded;
            }
        };
    }
}
