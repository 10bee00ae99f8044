package com.raldaro.rra.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Allows for generating a range of integers from a specified string with
 * hyphens and commas.
 * 
 * Example: "5,14-19,11,12-15" -> [5,11,12,13,14,15,16,17,18,19]
 *
 */
public class Range {
    
    /**
     * Expands a specified range string to a list of integers.
     * @param rangeString a String representing a range (i.e. "5,14-19,11,12-15")
     * @return sorted list of unique integers that match the specified range or an empty list if the input is null or blank
     */
    public static List<Integer> expand(String rangeString) {
        List<Integer> ints = new ArrayList<>();
        if (rangeString != null && rangeString.trim().length() > 0) {
            String[] rangeChunks = rangeString.split(",");
            for (String chunk : rangeChunks) {
                if (chunk.contains("-")) {
                    String[] rangeBounds = chunk.split("-");
                    if (rangeBounds.length == 2) {
                        for (int i=Integer.parseInt(rangeBounds[0].trim()); i<=Integer.parseInt(rangeBounds[1].trim()); i++) {
                            ints.add(i);
                        }
                    }
                } else {
                    ints.add(Integer.parseInt(chunk.trim()));
                }
            }
        }
        /* Remove duplicates */
        List<Integer> uniqueInts = new ArrayList<>(new LinkedHashSet<>(ints));
        /* Sort */
        Collections.sort(uniqueInts);
        return uniqueInts;
    }
    
    /**
     * Condenses a list of integers to a range string.
     * @param ints a list of integers where no integer should be less than zero
     * @return string representing a range (i.e. [1,2,4,5,6] -> "1,2,4-6")
     */
    public static String extract(List<Integer> ints) {
        /* Remove duplicates */
        List<Integer> uniqueInts = new ArrayList<>(new LinkedHashSet<>(ints));
        /* Sort */
        Collections.sort(uniqueInts);
        StringBuilder sb = new StringBuilder();
        Integer[] intArray = new Integer[uniqueInts.size()];
        intArray = uniqueInts.toArray(intArray);
        for (int i=0; i<intArray.length; i++) {
            sb.append(intArray[i]);
            int j = i;
            while (j < intArray.length-1) {
                if (intArray[j]+1 == intArray[j+1]) {
                    j++;
                } else {
                    break;
                }
            }
            if (i+1 < j) {
                i = j;
                sb.append("-");
                sb.append(intArray[i]);
            }
            sb.append(",");
        }
        /* Remove trailing comma */
        if (sb.length() > 0) {
            sb.setLength(sb.length()-1);
        }
        return sb.toString();
    }
    
    public static void main(String[] args) {
        List<Integer> ints = List.of(14,9,10,100,12,66,13,0,14);
        System.out.println(expand("5,14-19, 11,12-15"));
        System.out.println(extract(ints));
        System.out.println(extract(expand("5,14-19, 11,12-15")));
    }
}
