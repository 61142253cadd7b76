package org.dalbevo.databaselocal;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One list of the user, stored as one XML document per file.
 */
@XmlRootElement
public class XmlMyList {

    /** Name of the list */
    public String Name;

    /** Time of the last change of the list */
    public Date Updated;

}
