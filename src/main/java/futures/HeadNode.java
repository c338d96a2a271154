package futures;

/**
 * Node type named by the compare-and-set operations of CommonUtils.
 */
public class HeadNode {
}
