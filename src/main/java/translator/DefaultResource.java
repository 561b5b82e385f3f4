package translator;

/**
 * Base of every resource tab (glossaries, web and image resources, the AI tab). The resource view
 * opens a resource by calling setMainView, which builds its component and adds it to the tab view;
 * each segment shown in the editor is passed to search. The tab view's popup zooms the resource
 * in and out and closes it.
 */
public abstract class DefaultResource {

    /**
     * Builds the resource's component and adds it as a tab of the main window.
     */
    public abstract void setMainView(MainView topui);

    /**
     * Looks the segment up in the resource and shows what was found.
     * @param key the source segment
     * @param rep a replacement text the resource may use, empty when there is none
     */
    public abstract void search(String key, String rep);

    /**
     * Removes the resource's tab and releases what it holds.
     */
    public abstract void closeResource();

    /**
     * What closing a resource tab does first: drops the resource from the resource view and
     * removes its tab, named name.
     */
    protected void removeTab(MainView topui, String name) {
        // The resource leaves the resource view first, so no further segment reaches search once
        // its tab is gone.
        topui.getResourceView().removeResource(this);
        // The tab is looked up by name, so this must be the name the tab was added under.
        topui.getTabView().removeTab(name);
    }

    /**
     * Makes the resource's content smaller.
     */
    public abstract void minusResource();

    /**
     * Makes the resource's content larger.
     */
    public abstract void plusResource();
}
