package rs.lib.net;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

public class LoaderManager {


    /**
     * Every LoaderTask.start() call sends its URL here, so listeners see each request before its
     * download thread starts.
     */
    public EventDispatcher dispatcher = new EventDispatcher();

    private static LoaderManager instance;

    public static class LoadRequest extends Event {

        public String url;
        public String data;

        /**
         * The event type is null; listeners tell requests apart by class, not by type string.
         */
        public LoadRequest(String url) {
            super(null);
            this.url = url;
        }
    }


    public void sendRequest(String url, String data) {
        LoadRequest lr = new LoadRequest(url);
        lr.data = data;
        dispatcher.dispatch(lr);
    }

    public static LoaderManager getInstance() {
        if (instance == null) {instance = new LoaderManager();}
        return instance;
    }
}
