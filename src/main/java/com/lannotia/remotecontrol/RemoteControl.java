package com.lannotia.remotecontrol;

import app.bearer.IncomingMessage;
import app.messages.EventListener;
import app.overlay.MessageRegistry;
import bearer.BearerMessageProcessor;
import logging.Logger2;
import tool.service.CodecProfiles;
import tool.service.ToolService2;

/** The remote-control tool, module 0x8001: the technician's screen view and control. */
public class RemoteControl extends ToolService2 {

    public RemoteControl() {
        super((short) 0x8001, new BearerMessageProcessor(MessageRegistry.getInstance()));
    }

    @Override
    protected EventListener createMessageListener(CodecProfiles session) {
        return new EventListener() {
            @Override
            public void onClose() {
                Logger2.info("Remote control session closed");
            }

            @Override
            public void onMessage(IncomingMessage message) {
                Logger2.info("Remote control message type ", message.getType());
            }
        };
    }
}
