package tool.service;

import android.content.Context;

import bearer.BearerMessageProcessor;

/** What a tool's sessions need from the service that hosts them. */
public interface ServiceHost {

    Context getContext();

    short getModuleId();

    BearerMessageProcessor getBearerMessageProcessor();
}
