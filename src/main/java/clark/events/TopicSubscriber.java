package clark.events;

/**
 * A receiver of the ClarkEvents of the topics it subscribed to at the EventManager.
 */
public interface TopicSubscriber
  {
  // called for each published event of a subscribed topic
  public void topicOnMessage(ClarkEvent event);
  }
