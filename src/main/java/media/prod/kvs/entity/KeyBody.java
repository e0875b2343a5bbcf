package media.prod.kvs.entity;

/**
 * The <code>KeyBody</code> class is the body of KVS key objects.
 */
public class KeyBody extends muse.entity.KeyBody {
}
