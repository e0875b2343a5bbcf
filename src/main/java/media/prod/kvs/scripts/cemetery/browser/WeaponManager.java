/*
 * Translates weapon identifiers to slot numbers 1 to 4 and back for the shared weapon-switching
 * base class, and sets the HUD throw meter for a slot before handing a selection on to that base
 * class. Selection stops early, and returns true without reaching the base class, while the HUD
 * reports a throw in progress or a frozen player.
 */
package media.prod.kvs.scripts.cemetery.browser;

import media.prod.kvs.scripts.generic.browser.AbstractWeaponManager;

import muse.client.panel.WidgetLoader;
import muse.entity.Entity;
import muse.util.dmgl.DmglFrame;

/**
 * Maps the cemetery weapons to their slot indices and updates the
 * throw meter when a weapon is selected.
 */
public class WeaponManager extends AbstractWeaponManager {

    private static final String ectoplasmWeapon = "wpn_ectoplasm";
    private static final String skullWeapon = "wpn_skull";
    private static final String gutsWeapon = "wpn_guts";
    private static final String fleshWeapon = "wpn_flesh";

    /**
     * HUD queried for the throwing and frozen states and given the meter value on each selection.
     */
    private SetHud hud;

    WeaponManager(SetHud hud, DmglFrame dmglFrame, WidgetLoader wLoader) {
        super(dmglFrame, wLoader);
        this.hud = hud;
    }

    protected int getWeaponCount() {
        return 4;
    }

    protected int getWeaponIndex(String weapon) {
        int index = -1;

        // Matching is by prefix, so "wpn_skull_02" maps to 3; an identifier matching no prefix
        // keeps the -1 result.
        if (weapon.startsWith(fleshWeapon)) {
            index = 1;
        } else if (weapon.startsWith(gutsWeapon)) {
            index = 2;
        } else if (weapon.startsWith(skullWeapon)) {
            index = 3;
        } else if (weapon.startsWith(ectoplasmWeapon)) {
            index = 4;
        }

        return index;
    }

    protected String getWeaponName(int weaponIndex) {
        String weaponName = null;

        // Any index outside 1 to 4 leaves the result null.
        switch (weaponIndex) {
            case 1:
                weaponName = fleshWeapon;
                break;
            case 2:
                weaponName = gutsWeapon;
                break;
            case 3:
                weaponName = skullWeapon;
                break;
            case 4:
                weaponName = ectoplasmWeapon;
                break;
        }

        return weaponName;
    }

    public boolean selectWeapon(Entity player, int weaponIndex) {
        // The meter stays unchanged and the base selection is skipped.
        if (hud.isThrowing() || hud.isPlayerFrozen()) {
            return true;
        }

        // The meter value doubles with each slot (1000, 2000, 4000, 8000); any other index leaves
        // the meter alone but still reaches the base selection.
        switch (weaponIndex) {
            case 1:
                hud.updateThrowMeter(1000);
                break;
            case 2:
                hud.updateThrowMeter(2000);
                break;
            case 3:
                hud.updateThrowMeter(4000);
                break;
            case 4:
                hud.updateThrowMeter(8000);
                break;
        }

        return super.selectWeapon(player, weaponIndex);
    }
}
