/*
 * Maps hardware sensor readings to a SensorState, and each constant carries the drawable shown for
 * it. fromString picks the state from a numeric health code, or from a current-state word when
 * health is absent. The is* methods then sort the states into normal, alert and unknown for
 * callers.
 */
package com.vmware.beacon.model.cim;

import com.vmware.beacon.R;
import com.vmware.beacon.model.EnumHelper;
import com.vmware.mobile.share.base.StringUtil;

/**
 * Hardware Sensor State
 *
 */
public enum SensorState
{
    S0(R.drawable.ic_cim_state_unknown),
    S5(R.drawable.ic_cim_state_normal),

    S10(R.drawable.ic_cim_state_alert),
    S15(R.drawable.ic_cim_state_alert),
    S20(R.drawable.ic_cim_state_alert),
    S25(R.drawable.ic_cim_state_alert),
    S30(R.drawable.ic_cim_state_alert);

    private int _IconId;

    SensorState(int iconId)
    {
        _IconId = iconId;
    }

    public int getIconId()
    {
        return _IconId;
    }

    /**
     * Health wins over current when both are given. For example, health "20" gives "S20" and so
     * S20, and current "assert" in any case also gives S20.
     */
    public static SensorState fromString(String health, String current)
    {
        SensorState state;
        if (!StringUtil.isNull(health))
        {
            // Health text that toInteger cannot parse becomes 0, so the name is "S0". S0 is also
            // passed as the fallback to EnumHelper.valueOf.
            state = EnumHelper.valueOf(SensorState.class, "S" + StringUtil.toInteger(health, 0), SensorState.S0);
        }
        else
        {
            if (!StringUtil.isNull(current))
            {
                if ("Normal".equalsIgnoreCase(current))
                {
                    state = SensorState.S5;
                }
                else if ("Assert".equalsIgnoreCase(current))
                {
                    state = SensorState.S20;
                }
                else
                {
                    state = SensorState.S0;
                }
            }
            else
            {
                state = SensorState.S0;
            }
        }

        return state;
    }

    public boolean isNormal()
    {
        return this == SensorState.S5;
    }

    public boolean isAlert()
    {
        // Compares ordinals, so the result depends on declaration order: it is true for S15, S20,
        // S25 and S30.
        return ordinal() > S10.ordinal();
    }

    public boolean isUnknown()
    {
        return this == SensorState.S0;
    }
}
