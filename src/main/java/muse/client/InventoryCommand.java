/*
 * Runs the player's inventory commands: "inv" lists what the player mind carries, while "dr" and
 * "get" resolve a named entity and ask the server's locale to drop or pick it up with a count of
 * 1. handle fetches the locale at the start of each call and nulls it on every exit path, so
 * pickUpItem and dropItem see a locale only during a handle call. Feedback goes through server.log
 * as message keys with optional arguments.
 */
package muse.client;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.util.DebugLog;

/**
 * Manages the execution of the inventory functions
 */
class InventoryCommand {
    private MuseClientServer server;
    private String           entityName;
    private Entity           entity;
    private Locale           locale;
    /**
     * Reused by sendMessageWithArg; only slot 0 is ever written, so slot 1 stays null.
     */
    private Object []        argBuffer = new Object [2];

    InventoryCommand(MuseClientServer server_) {
        server = server_;
    }

    void handle(String command, StringTokenizer tokenizer) {
        locale = server.getLocale ();
        if (!command.equals ("inv")) {

            try {
                entityName = tokenizer.nextToken();
                // A name opening with a quote takes in following tokens until one ends with a
                // quote; e.g. the tokens red and box, quoted at the outer ends, join into red box
                // once quotes become spaces and the ends are trimmed.
                if (entityName.startsWith("\"")) {
                    while (!entityName.endsWith("\"")) {
                        if (tokenizer.hasMoreElements()) {
                            entityName += (" " + tokenizer.nextToken());
                        }
                        else {
                            DebugLog.debugPrint ("Invalid entity name");
                            sendMessage ("COMMAND_PROP_INVALID");
                            locale = null;
                            return;
                        }
                    }
                    entityName = entityName.replace('"', ' ').trim();
                }
                entity = server.getEntityByName(entityName);

                if (entity == null) {
                    sendMessageWithArgs ("PROP_ENTITY_NOT_FOUND", new Object [] {entityName});
                    locale = null;
                    return;
                }
                // Commands other than dr and get still look up the entity but then do nothing.
                if (command.equals("dr")) {
                    dropItem(tokenizer, entity);
                }
                else if (command.equals("get")) {
                    pickUpItem(tokenizer, entity);
                }
            } catch (NoSuchElementException er) {
                sendMessage ("COMMAND_PROP_INVALID");
            } catch (Exception er) {
                sendMessage ("COMMAND_PROP_INVALID");
                DebugLog.warnWithException ("Commadn aborted",er);
            }
        }
        else {
            listInventory(tokenizer);
        }
        locale = null;
    }


    private void pickUpItem(StringTokenizer tokenizer, Entity target) {
        locale.getInventoryItem (server.getPlayerMind(), target.getEntityID(), 1);
    }


    private void dropItem(StringTokenizer tokenizer, Entity target) {
        locale.dropInventoryItem (server.getPlayerMind(), target.getEntityID(), 1);
    }


    private void listInventory(StringTokenizer tokenizer) {
        Entity player = server.getPlayerMind();

        if (!tokenizer.hasMoreTokens()) {
            // no args, just list inventory
            if (player.getInventoryCount() == 0) {
                sendMessage ("EINV_NONE");
            }
            else {
                sendMessage ("EINV_TITLE");
                // Items are listed from the highest index down to 0; e.g. with 3 items the order
                // is 2, 1, 0.
                for (int i=player.getInventoryCount() - 1; i >= 0; i--) {
                    sendMessageWithArg ("EINV_ITEM", server.getSystemInterface().getInventoryItem (player, i).getEntityName());
                }
            }
            return;
        }
        entityName = tokenizer.nextToken();
        // weapon and active item arguments are accepted but not handled
        if (entityName.startsWith("weap") || entityName.startsWith("act")) {
        }
    }

    //helpers
    private void sendMessage (String messageComp) {
        server.log (messageComp, ((Object []) null));
    }

    private void sendMessageWithArg (String messageComp, Object arg) {
        argBuffer [0] = arg;
        server.log (messageComp, argBuffer);
    }

    private void sendMessageWithArgs (String messageComp, Object [] args) {
        server.log (messageComp, args);
    }

}
