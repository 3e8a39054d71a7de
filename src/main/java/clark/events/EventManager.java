package clark.events;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Topic publish/subscribe between the parts of the editor. The topic of an event is its type;
 * a published event is handed at once to every subscriber of its topic, in the order they
 * subscribed. A subscriber may give a response event when subscribing: the sender of each event
 * it receives then gets that response through topicHandleResponse.
 */
public class EventManager
  {
  // topic (Integer) -> Vector of Subscription
  private Hashtable topics = new Hashtable();

  private static class Subscription
    {
    TopicSubscriber subscriber;
    ClarkEvent response;

    Subscription(TopicSubscriber subscriber, ClarkEvent response)
      {
      this.subscriber = subscriber;
      this.response = response;
      }
    }

  // subscribes to a topic once; response may be null
  public synchronized void topicSubscribe(int topic, TopicSubscriber subscriber, ClarkEvent response)
    {
    Integer key = new Integer(topic);
    Vector subs = (Vector) topics.get(key);
    if (subs == null)
      {
      subs = new Vector();
      topics.put(key, subs);
      }
    for (int i = 0; i < subs.size(); i++)
      if (((Subscription) subs.get(i)).subscriber == subscriber)
        {
        ((Subscription) subs.get(i)).response = response;
        return;
        }
    subs.add(new Subscription(subscriber, response));
    }

  public synchronized void topicUnsubscribe(int topic, TopicSubscriber subscriber)
    {
    Vector subs = (Vector) topics.get(new Integer(topic));
    if (subs == null)
      return;
    for (int i = subs.size() - 1; i >= 0; i--)
      if (((Subscription) subs.get(i)).subscriber == subscriber)
        subs.remove(i);
    }

  public synchronized void allTopicsUnsubscribe(TopicSubscriber subscriber)
    {
    Enumeration en = topics.keys();
    while (en.hasMoreElements())
      topicUnsubscribe(((Integer) en.nextElement()).intValue(), subscriber);
    }

  // delivers the event to the subscribers of its topic; one subscribing meanwhile gets it from
  // the next event on
  public void topicPublish(ClarkEvent event)
    {
    Vector live, subs;
    synchronized (this)
      {
      live = (Vector) topics.get(new Integer(event.getType()));
      if (live == null)
        return;
      subs = new Vector(live);
      }
    for (int i = 0; i < subs.size(); i++)
      {
      Subscription sub = (Subscription) subs.get(i);
      // one that unsubscribed while the event went round gets it no more
      if (!live.contains(sub))
        continue;
      sub.subscriber.topicOnMessage(event);
      if (sub.response != null && event.getSender() != null)
        event.getSender().topicHandleResponse(event, sub.response);
      }
    }
  }
