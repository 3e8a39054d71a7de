package clark.w3c.dom;

/**
 *	This represents the content of a comment.
 *
 */
public interface Comment extends CharacterData {
}
