/*
 * Decodes and encodes the registration response, message type 15. The parsing constructor skips
 * the first two bytes, then reads a return code, a little-endian short length and that many id
 * bytes; toBytes keeps only the first header byte.
 */
package com.torroro.mqtt;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MqttRegiResp extends MqttPacket {
    public byte returnCode;
    public byte[] regId;

    public MqttRegiResp() {
        super();
        setMsgType((short) 15);
    }

    public MqttRegiResp(byte data[], int size) throws MqttException {
        super(data);
        setMsgType((short) 15);

        ByteBuffer bbuf = ByteBuffer.allocate(data.length);
        bbuf.order(ByteOrder.LITTLE_ENDIAN);

        bbuf.put(data);
        ((Buffer) bbuf).position(2);

        this.returnCode = bbuf.get();
        MqttUtils.printLog("register return code > "+this.returnCode);
        // Only return codes 0 through 8 are accepted; any other value aborts parsing.
        if(this.returnCode < 0 || this.returnCode > 8)
            throw new MqttException();

        // The length is read little-endian, so bytes 0x05 0x00 give 5.
        short reg_id_len = bbuf.getShort();
        MqttUtils.printLog("received reg id len > "+reg_id_len);
        if(reg_id_len == 0)
            throw new MqttException();

        this.regId  = new byte[reg_id_len];
        bbuf.get(this.regId);
    }


    @Override
    public void process(MqttProcessor client) {
        client.process(this);
    }


    @Override
    public byte[] toBytes() {
        message = new byte[1];

        byte[] headers = super.toBytes();
        message[0] = headers[0];
        createMsgLength();
        return message;
    }
}
