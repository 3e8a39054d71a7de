/*
 * Carries one event as a type code, an owning document id, a priority, an internal flag, the
 * TopicPublisher that sent it and a Hashtable payload. The constructor stores all six values and
 * the getters return them; no method here changes them afterwards. Payload entries are read by key
 * through dataContainsKey and dataGet.
 */
package clark.events;

import java.util.Hashtable;

// class to represent ClarkEvents
public class ClarkEvent
  {
  // priorities
  public static final int PRIO_LOW = 0;
  /**
   * Only these three priority levels are named, but the constructor accepts any int and does not
   * check it against them.
   */
  public static final int PRIO_NORMAL = 10;
  public static final int PRIO_HIGH = 20;

  // CLARK event types
  public static final int EDITOR_ELEMENT_SEL_CHANGE = 0;

  /**
   * The type codes are not in numeric order (2005 and 2028 sit apart), and 2006 and 2016 are not
   * defined here, so check a new code against the whole list for clashes.
   */
  public static final int XML_ATTR_CHANGE = 2000;
  public static final int XML_ELEMENT_DELETE = 2001;
  public static final int XML_TEXT_CHANGE = 2002;
  public static final int XML_INSERT_NEW_TAG = 2003;
  public static final int XML_INSERT_NEW_TEXT_NODE = 2004;
  public static final int MESSAGE_SELECTED = 2007;
  public static final int ERROR_MESSAGE = 2008;
  public static final int XML_INSERT_TAG_IN_TEXT = 2009;
  public static final int CHANGE_PARENT_IN_TEXT = 2005;
  public static final int XML_SINGLE_ELEMENT_DELETE = 2010;
  public static final int ATTR_CHANGE_REQUEST = 2011;
  public static final int ADD_ATTRIBUTE = 2012;
  public static final int REMOVE_ATTRIBUTE = 2013;
  public static final int INSERT_ONE_OF_CHOICES = 2014;
  public static final int FINITE_STATE_CONSTRAINT = 2015;
  public static final int INSERT_NEW_TAG_IN_TREE = 2017;
  public static final int XMLFRAME_ACTIVATED = 2018;
  public static final int LAST_FRAME_FOR_DOCUMENT_CLOSED = 2019;
  public static final int LAST_FRAME_CLOSED = 2020;
  public static final int TEXT_NODE_TRIMMED = 2021;
  public static final int CHANGE_PARENT = 2022;
  public static final int UNDO_INSERT_NODE = 2023;
  public static final int UNDO_DELETE_NODE = 2024;
  public static final int UNDO_REPLACE_NODE = 2025;
  public static final int REPLACE_NODE_IN_TEXT = 2026;
  public static final int REPAINT_NODE_IN_TEXT = 2027;
  public static final int ADVANCED_SELECTION_IN_AREA = 2029;

  public static final int XML_INSERT_SUBTREE = 2028;

  // event owner
  private Long ownerDoc;

  // event type
  private int m_type;

  // event priority
  private int m_priority;

  // is an internal event?
  private boolean m_internal;

  // event sender
  private TopicPublisher m_sender;

  // event data
  private Hashtable m_data;

/////////////////////////////////// METHODS ///////////////////////

  // constructor
  public ClarkEvent(int type, Long ed, int priority, boolean internal, TopicPublisher sender, Hashtable data)
    {
    // The owner is a Long document id and is stored as given; nothing here checks it for null.
    ownerDoc = ed;

    m_type = type;
    m_priority = priority;
    m_internal = internal;
    m_sender = sender;
    m_data = data;
    }

  // query functions

  public boolean isInternal()
    { return m_internal; }

  public int getType()
    { return m_type; }

  public TopicPublisher getSender()
    { return m_sender; }

  public int getPriority()
    { return m_priority; }

  public Long getOwner()
    { return ownerDoc; }

  /**
   * Both payload lookups go straight to the Hashtable passed to the constructor, so a null data
   * table makes them throw NullPointerException, and so does a null key.
   */
  public boolean dataContainsKey(Object key)
    { return m_data.containsKey(key); }

  public Object dataGet(Object key)
    { return m_data.get(key); }
  }
