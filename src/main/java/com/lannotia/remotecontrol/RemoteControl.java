/*
 * Tool service for module 0x8001 that gives each client session its own listener. That listener
 * watches this module's ToolState key in ConfigCache: it starts a JPEG screen streamer when the
 * state becomes OPEN and stops it when the state leaves OPEN. Overlay drawing messages go to an
 * OverlayController, and flag requests go to the running streamer. Closing the session unregisters
 * the watch, stops streaming and disconnects the overlay.
 */
package com.lannotia.remotecontrol;

import java.util.Collections;

import app.bearer.IncomingMessage;
import app.messages.EventListener;
import app.overlay.MessageRegistry;
import app.overlay.OverlayController;
import app.packets.FlagCodec;
import app.screen.ScreenStreamControl;
import app.screen.ScreenStreamer;
import app.support.ConfigCache;
import bearer.BearerMessageProcessor;
import logging.Logger;
import session.SessionLayerEvents;
import tool.service.ClientSession;
import tool.service.BaseToolService;

/**
 * The remote-control tool, module 0x8001: while the technician's tool session is OPEN it streams
 * the screen, and it draws the technician's overlay commands.
 */
public class RemoteControl extends BaseToolService {

    public RemoteControl() {
        super((short) 0x8001, new BearerMessageProcessor(MessageRegistry.getInstance()));
    }

    @Override
    protected EventListener createMessageListener(ClientSession session) {
        return new RemoteControlSession(session);
    }

    /** One client's remote control: the streamer follows the tool state the hub reports. */
    private class RemoteControlSession implements EventListener, ConfigCache.ChangeListener {

        private final ClientSession session;
        private final OverlayController overlay = new OverlayController(RemoteControl.this);
        /**
         * The same key ApListener writes when the hub reports a tool-state change.
         */
        private final String stateKey = "ToolState:" + moduleId;
        private ScreenStreamer streamer;

        RemoteControlSession(ClientSession session) {
            this.session = session;
            ConfigCache.registerKeys(this, Collections.singletonList(stateKey));
        }

        @Override
        public synchronized void onValueSet(String key) {
            // A missing key counts as IDLE, so no streamer starts until OPEN is set.
            boolean open = ConfigCache.getEnumOrDefault(stateKey, SessionLayerEvents.IDLE) == SessionLayerEvents.OPEN;
            // Synchronized together with stopStreaming, so overlapping updates cannot start two
            // streamers or stop one twice.
            if (open && streamer == null) {
                streamer = new ScreenStreamer(moduleId, getContext(), session, ScreenStreamControl.ImageFormat.JPEG);
                streamer.start();
            } else if (!open && streamer != null) {
                stopStreaming();
            }
        }

        @Override
        public void onValueRemoved(String key) {
        }

        private synchronized void stopStreaming() {
            if (streamer != null) {
                streamer.stop();
                streamer = null;
            }
        }

        @Override
        public void onMessage(IncomingMessage message) {
            switch (message.getType()) {
                case 45:
                case 47:
                case 48:
                case 49:
                case 50:
                    overlay.getOverlay();
                    overlay.dispatchCommand(message);
                    break;
                case 37:
                    // A flag request is dropped when nothing is streaming or when the message is
                    // not a FlagRequest.
                    if (message instanceof FlagCodec.FlagRequest && streamer != null) {
                        streamer.launchUserPermission(getContext(), (FlagCodec.FlagRequest) message);
                    }
                    break;
                default:
                    Logger.info("Remote control message type ", message.getType());
            }
        }

        @Override
        public void onClose() {
            // Unregistering first keeps a late state change from starting a new streamer after the
            // stop below.
            ConfigCache.unregisterKeys(this, null);
            stopStreaming();
            overlay.disconnect();
        }
    }
}
