/*
 * A list preference whose dependents stay enabled only while its current value equals a value read
 * from the XML attributes at construction. setValue notifies dependents whenever the value really
 * changes, and shouldDisableDependents adds the value test to the base rule, so the first state
 * and later changes follow the same check.
 */
package com.selravia.mcu.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.selravia.styleable.Styleable;

public class DependableListPreference extends ListPreference {

    /**
     * Null when the attribute is absent; then no value can match, so dependents stay disabled.
     */
    private String dependencyValue;
    
    public DependableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray array = context.obtainStyledAttributes(attrs, Styleable.dependable_list_preference);
        for(int index = 0;index < array.getIndexCount();index++){
            switch (index) {
            case Styleable.dependable_list_preference_dependence:
                this.dependencyValue = array.getString(index);
                break;
                
            default:
                break;
            }
        }
        array.recycle();
    }
    
    @Override
    public void setValue(String value) {
        String oldValue = getValue();
        super.setValue(value);
        // Dependents are notified only on a real change, with the new disable state computed by
        // shouldDisableDependents below.
        if(!value.equals(oldValue)){
            notifyDependencyChange(shouldDisableDependents());
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        boolean shouldDisableDependents = super.shouldDisableDependents();
        String value = getValue();
        return shouldDisableDependents || value == null || !value.equals(dependencyValue);
    }
}
