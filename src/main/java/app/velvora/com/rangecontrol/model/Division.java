/*
 * One node of the downloaded division tree: provinces hold cities and cities hold counties in
 * children. JsonResponseParser builds these nodes from JSON, and each node carries the web app and
 * tracking server settings that SettingsActivity saves for the chosen county.
 */
package app.velvora.com.rangecontrol.model;

import java.util.List;

import org.xutils.http.annotation.HttpResponse;

@HttpResponse(parser = JsonResponseParser.class)
public class Division {
    private String id;

    private String name;

    /**
     * A URL prefix; appLogin or appHome is appended to it to form the page H5Activity opens.
     */
    private String appServer;

    private String appLogin;

    private String appHome;//应用主页

    private String trackServer;

    /**
     * Kept as text and parsed to an int only when SettingsActivity saves it.
     */
    private String trackPort;

    private List<Division> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppServer() {
        return appServer;
    }

    public void setAppServer(String appServer) {
        this.appServer = appServer;
    }

    public String getAppLogin() {
        return appLogin;
    }

    public void setAppLogin(String appLogin) {
        this.appLogin = appLogin;
    }

    public String getAppHome() {
        return appHome;
    }

    public void setAppHome(String appHome) {
        this.appHome = appHome;
    }

    public String getTrackServer() {
        return trackServer;
    }

    public void setTrackServer(String trackServer) {
        this.trackServer = trackServer;
    }

    public String getTrackPort() {
        return trackPort;
    }

    public void setTrackPort(String trackPort) {
        this.trackPort = trackPort;
    }

    public List<Division> getChildren() {
        return children;
    }

    public void setChildren(List<Division> children) {
        this.children = children;
    }


    /**
     * Returns the name, so the picker columns and the selected-text field show names.
     */
    @Override
    public String toString(){
        return name;
    }
}
