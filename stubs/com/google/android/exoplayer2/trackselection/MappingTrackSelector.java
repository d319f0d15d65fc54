// Stand-in for ExoPlayer's com.google.android.exoplayer2.trackselection.MappingTrackSelector (the media player library is not part of this build): a selector that maps track groups to renderers
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each track group of the media to the first renderer of its type, then selects for each renderer the override
 * set for it or, failing that, the first track through the factory. The stand-in's renderers handle every track of
 * their own type.
 */
public abstract class MappingTrackSelector extends TrackSelector {

  /** Renderer support of a track: handled, as the stand-in's renderers report for their own type. */
  public static final int FORMAT_HANDLED = 4;
  /** A renderer of this type has no track to play. */
  public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
  /** A renderer of this type has tracks but can play none of them. */
  public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
  /** A renderer of this type can play at least one of its tracks. */
  public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;

  /** A choice of tracks of one group that replaces the selector's own for a renderer. */
  public static final class SelectionOverride {

    public final TrackSelection.Factory factory;
    public final int groupIndex;
    public final int[] tracks;

    public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
      this.factory = factory;
      this.groupIndex = groupIndex;
      this.tracks = tracks;
    }
  }

  /** Which track groups went to which renderer, and how well each renderer supports them. */
  public static final class MappedTrackInfo {

    /** The number of renderers. */
    public final int length;
    private final int[] rendererTypes;
    private final TrackGroupArray[] rendererTrackGroups;

    MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] rendererTrackGroups) {
      this.rendererTypes = rendererTypes;
      this.rendererTrackGroups = rendererTrackGroups;
      this.length = rendererTypes.length;
    }

    public TrackGroupArray getTrackGroups(int rendererIndex) {
      return rendererTrackGroups[rendererIndex];
    }

    public int getTrackFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
      // Every track reports handled here, whatever its format, where ExoPlayer gives the support
      // the renderer actually reports for that track.
      return FORMAT_HANDLED;
    }

    /** The best support of the renderers of the type (C.TRACK_TYPE_*). */
    public int getTrackTypeRendererSupport(int trackType) {
      int support = RENDERER_SUPPORT_NO_TRACKS;
      for (int i = 0; i < length; i++) {
        if (rendererTypes[i] == trackType && rendererTrackGroups[i].length > 0) {
          // Any renderer of the type that has a group counts as playable, so UNSUPPORTED_TRACKS is
          // never returned here, unlike ExoPlayer, which weighs each track's format support.
          support = RENDERER_SUPPORT_PLAYABLE_TRACKS;
        }
      }
      return support;
    }
  }

  private final SparseArray<Map<TrackGroupArray, SelectionOverride>> overrides = new SparseArray<>();
  private MappedTrackInfo currentMappedTrackInfo;

  /** The mapping of the last selection, or null before the player has selected tracks. */
  public final MappedTrackInfo getCurrentMappedTrackInfo() {
    return currentMappedTrackInfo;
  }

  /** Plays the override's tracks on the renderer whenever it is given these groups. */
  public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
    Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
    if (rendererOverrides == null) {
      rendererOverrides = new HashMap<>();
      overrides.put(rendererIndex, rendererOverrides);
    }
    // The override takes effect only at the next selectTracks call, where ExoPlayer's selector
    // also invalidates so that the player selects again at once.
    rendererOverrides.put(groups, override);
  }

  @Override
  public final TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray groups) {
    List<List<TrackGroup>> mapped = new ArrayList<>();
    for (int i = 0; i < rendererTypes.length; i++) {
      mapped.add(new ArrayList<TrackGroup>());
    }
    for (int g = 0; g < groups.length; g++) {
      TrackGroup group = groups.get(g);
      int type = group.length > 0 ? group.getFormat(0).trackType : -1;
      // A group goes to the first renderer of its type, and a group matching no renderer is
      // dropped, where ExoPlayer picks the renderer with the best format support and keeps
      // unmapped groups apart.
      for (int i = 0; i < rendererTypes.length; i++) {
        if (rendererTypes[i] == type) {
          mapped.get(i).add(group);
          break;
        }
      }
    }
    TrackGroupArray[] rendererGroups = new TrackGroupArray[rendererTypes.length];
    TrackSelection[] selections = new TrackSelection[rendererTypes.length];
    for (int i = 0; i < rendererTypes.length; i++) {
      rendererGroups[i] = new TrackGroupArray(mapped.get(i).toArray(new TrackGroup[0]));
    }
    currentMappedTrackInfo = new MappedTrackInfo(rendererTypes, rendererGroups);
    for (int i = 0; i < rendererTypes.length; i++) {
      if (rendererGroups[i].length == 0) {
        continue;
      }
      SelectionOverride override = findOverride(i, rendererGroups[i]);
      if (override != null && override.groupIndex < rendererGroups[i].length) {
        selections[i] = override.factory.createTrackSelection(rendererGroups[i].get(override.groupIndex),
            override.tracks);
      } else {
        selections[i] = selectTrack(rendererGroups[i].get(0));
      }
    }
    return new TrackSelectionArray(selections);
  }

  /** The selection of a renderer without an override. */
  abstract TrackSelection selectTrack(TrackGroup group);

  private SelectionOverride findOverride(int rendererIndex, TrackGroupArray groups) {
    Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
    if (rendererOverrides == null) {
      return null;
    }
    for (Map.Entry<TrackGroupArray, SelectionOverride> entry : rendererOverrides.entrySet()) {
      if (sameGroups(entry.getKey(), groups)) {
        return entry.getValue();
      }
    }
    return null;
  }

  private static boolean sameGroups(TrackGroupArray a, TrackGroupArray b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null || a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; i++) {
      if (a.get(i).length != b.get(i).length) {
        return false;
      }
      for (int j = 0; j < a.get(i).length; j++) {
        Format fa = a.get(i).getFormat(j);
        Format fb = b.get(i).getFormat(j);
        // Formats must be the very same objects here, where ExoPlayer matches group arrays by
        // equals, which compares formats by value.
        if (fa != fb) {
          return false;
        }
      }
    }
    return true;
  }
}
