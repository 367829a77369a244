// Stand-in for the persistence library's holder of a generated value; the project only names the
// class in its list of types allowed when reading saved migration state.
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {
}
