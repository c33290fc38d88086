package com.torroro.mqtt;

/*
* Implemented by the client program to be told about replies,
* lost connections and arrived messages.
*/
public interface MqttSimpleCallback {
    /**
     * Handlers declaring Exception may throw to their caller; connectionReplied, pingReplied and
     * disconnectRequested cannot throw checked exceptions.
     */
    public void registrationReplied(int returnCode, byte[] regId) throws Exception;
    public void connectionReplied(int returnCode, short keepAliveMax, String ip);
    public void pingReplied(short keepAliveMax);
    
    public void connectionLost(String reason) throws Exception;
    public void disconnectRequested();

    public void publishArrived(byte[] encryptedRegId, String msgId, byte[] payload, MqttPuback puback) throws Exception;
    public void publishAckException();
}
