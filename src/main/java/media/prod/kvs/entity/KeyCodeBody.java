package media.prod.kvs.entity;

/**
 * The <code>KeyCodeBody</code> class is the body of KVS security code
 * objects.
 */
public class KeyCodeBody extends muse.entity.KeyBody {
}
