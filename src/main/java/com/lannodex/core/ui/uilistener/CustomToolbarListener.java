/*
 * Callbacks through which a custom toolbar gets its title and a contact or channel image, and is
 * told to hide the toolbar image or profile picture.
 */
package com.lannodex.core.ui.uilistener;

import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.people.contact.Contact;

public interface CustomToolbarListener {

    void setToolbarTitle(String title);

    void setToolbarImage(Contact contact,Channel channel);

    void hideToolbarImage();

    void hideProfilePic();

}
