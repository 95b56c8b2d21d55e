package com.lanrelin.PPR.CallBack;

import com.lanrelin.PPR.Models.Socket.PprSocketClientObject;

/*
 * Implemented by the library's caller and handed in with PprSocketClient.setCallBackEventHandler
 */
public interface CallBackEventHandler {

    /**
     * Called by the client's listener thread for each async reply, with code 21120, the reply and
     * the plain request.
     */
    void ClientSocketAsyncReceiveHandler(PprSocketClientObject obj);
}
