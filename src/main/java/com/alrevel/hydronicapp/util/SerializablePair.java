package com.alrevel.hydronicapp.util;

import android.content.Context;
import android.widget.Toast;

import com.alrevel.hydronicapp.R;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds two values for passing through serialization. Values are kept only when both are
 * Serializable at construction.
 */
public class SerializablePair <F,S> implements Serializable {
    // The first thing stored in the pair
    public F mFirst;
    // The second thing stored in the pair
    public S mSecond;
    // Default serial ID
    private static final long serialVersionUID = 1L;


    /**
     * Creates a new pair with two values as inputs
     * @param context - Activity context
     * @param first - First value
     * @param second - Second value
     */
    public SerializablePair(Context context, F first, S second)
    {
        //checks to see if both parameters are serializable
        if(first instanceof Serializable && second instanceof Serializable)
        {
            // Both fields stay null unless both values pass the check. A null argument fails
            // instanceof, so it also leaves the pair empty.
            mFirst = first;
            mSecond = second;
        }
        else
        {
            //toasts to warn user; the pair is left empty
            for(int i=0; i<3; i++)
            {
                Toast.makeText(context, R.string.serializable_not_serializable,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gets the first value in the pair
     * @return first - The first value in the pair
     */
    public F getFirst(){
        return mFirst;
    }

    /**
     * Puts the new first value in the pair
     * @param first - First value to put in
     */
    public void setFirst(F first){
        mFirst = first;
    }

    /**
     * Gets the second value in the pair
     * @return second - The second value in the pair
     */
    public S getSecond(){
        return mSecond;
    }

    /**
     * Puts the new second value in the pair
     * @param second - Second value to put in
     */
    public void setSecond(S second){
        mSecond = second;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof SerializablePair)) return false;

        SerializablePair<?, ?> pair = (SerializablePair<?, ?>) o;

        // Equality is delegated to each value's own equals; two empty sides are equal.
        if (!Objects.equals(mFirst, pair.mFirst)) return false;
        return Objects.equals(mSecond, pair.mSecond);

    }

    @Override
    public int hashCode() {
        // Follows the same fields as equals. For example, hashes 1 and 2 give 31 * 1 + 2 = 33; an
        // empty side hashes to 0.
        int result = Objects.hashCode(mFirst);
        result = 31 * result + Objects.hashCode(mSecond);
        return result;
    }

    @Override
    public String toString() {
        // Produces text such as "Pair{a b}", with "null" for an empty side.
        final StringBuilder sb = new StringBuilder("Pair{");
        sb.append(mFirst);
        sb.append(' ');
        sb.append(mSecond);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Builds the pair with inferred type arguments and applies the same Serializable check.
     */
    public static<A,B> SerializablePair<A,B> create(Context context, A a, B b){
        return new SerializablePair<>(context, a,b);
    }
}
