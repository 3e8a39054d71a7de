package clark.events;

/**
 * A sender of ClarkEvents; it gets back the responses to the events it published.
 */
public interface TopicPublisher
  {
  // called with a published event and a response a subscriber gave to it
  public void topicHandleResponse(ClarkEvent request, ClarkEvent response);
  }
