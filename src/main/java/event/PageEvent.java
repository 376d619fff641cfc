/*
 * An analytics event of type "page" that holds a page name and its time, kept as text.
 */
package event;

public class PageEvent extends AnalyzeEvent {
    public String name;
    public String datetime;

    public PageEvent(String name, String datetime) {
        this.name = name;
        this.datetime = datetime;
    }

    @Override
    public String getType() {
        return "page";
    }
}
