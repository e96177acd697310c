/*
 * A conversation channel as the server describes it: its numeric key, the client group id the
 * kit addresses it by, its name and its group type.
 */
package com.lannodex.commons.people.channel;

public class Channel {

    private Integer key;
    private String clientGroupId;
    private String name;
    private Short type;

    public enum GroupType {
        OPEN((short) 1),
        GROUP_OF_TWO((short) 2);

        private final Short value;

        GroupType(Short value) {
            this.value = value;
        }

        public Short getValue() {
            return value;
        }
    }

    public Integer getKey() {
        return key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }

    public String getClientGroupId() {
        return clientGroupId;
    }

    public void setClientGroupId(String clientGroupId) {
        this.clientGroupId = clientGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Short getType() {
        return type;
    }

    public void setType(Short type) {
        this.type = type;
    }
}
