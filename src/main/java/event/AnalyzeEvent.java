package event;

/**
 * An event of the analyze side. com.evrebex.myou.analyze.EventCache saves and loads subclasses by
 * reflection: their declared fields are public, typed only String, Map, int or long, none static,
 * and a public constructor takes exactly those types in declaration order.
 */
public abstract class AnalyzeEvent extends Event {

    /**
     * The key under which events of this kind go in the request body.
     */
    public abstract String getType();
}
