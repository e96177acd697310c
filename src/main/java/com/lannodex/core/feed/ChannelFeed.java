/*
 * A conversation as the server sends it: key, client group id, name and group type.
 */
package com.lannodex.core.feed;

public class ChannelFeed {

    private Integer key;
    private String clientGroupId;
    private String name;
    private Short type;

    public Integer getKey() {
        return key;
    }

    public String getClientGroupId() {
        return clientGroupId;
    }

    public String getName() {
        return name;
    }

    public Short getType() {
        return type;
    }
}
