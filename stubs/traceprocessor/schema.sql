-- Stand-in for the trace processor's built-in tables: the empty schema stubs.traceprocessor creates
-- in each capture's SQLite database before it runs the trace (an SQL script of INSERTs). Only the
-- tables and columns the project reads, named as Perfetto's. A table Perfetto derives from another
-- (cpu_counter_track from track, frame_slice from slice) is a view here; the extra columns of a
-- derived slice table live in an __intrinsic_* table keyed by slice id.

CREATE TABLE metadata(id INTEGER PRIMARY KEY, name TEXT NOT NULL, int_value INTEGER, str_value TEXT);
CREATE TABLE trace_bounds(start_ts INTEGER NOT NULL, end_ts INTEGER NOT NULL);
CREATE TABLE cpu(id INTEGER PRIMARY KEY, cpu INTEGER, capacity INTEGER);

-- As the stdlib module android.cpu.cluster_type: the cluster type of each cpu from the rank of its
-- capacity among the distinct capacities (two: little/big; three: little/medium/big; else NULL).
CREATE VIEW android_cpu_cluster_mapping AS
SELECT c.cpu, CASE (SELECT COUNT(DISTINCT capacity) FROM cpu)
    WHEN 2 THEN CASE r.rank WHEN 1 THEN 'little' ELSE 'big' END
    WHEN 3 THEN CASE r.rank WHEN 1 THEN 'little' WHEN 2 THEN 'medium' ELSE 'big' END
  END AS cluster_type
FROM cpu c LEFT JOIN (
  SELECT capacity, ROW_NUMBER() OVER (ORDER BY capacity) AS rank FROM (SELECT DISTINCT capacity FROM cpu)
) r USING (capacity);

CREATE TABLE process(upid INTEGER PRIMARY KEY, pid INTEGER, name TEXT);
CREATE TABLE thread(utid INTEGER PRIMARY KEY, tid INTEGER, name TEXT, upid INTEGER);

CREATE TABLE __intrinsic_sched_slice(
  id INTEGER PRIMARY KEY, ts INTEGER NOT NULL, dur INTEGER NOT NULL, cpu INTEGER NOT NULL, utid INTEGER NOT NULL);
CREATE VIEW sched AS SELECT * FROM __intrinsic_sched_slice;

-- All tracks; `type` is the kind (the table the track belongs to): 'thread_track', 'process_track',
-- 'gpu_track', 'counter_track' (a global counter), 'cpu_counter_track', 'gpu_counter_track',
-- 'process_counter_track', 'thread_counter_track'. gpu_track.scope: 'gpu_render_stage' (a queue),
-- 'vulkan_events', 'graphics_frame_event' (the frame events of the layer the track is named after).
CREATE TABLE track(
  id INTEGER PRIMARY KEY, name TEXT, type TEXT NOT NULL, cpu INTEGER, gpu_id INTEGER, utid INTEGER,
  upid INTEGER, description TEXT, unit TEXT, scope TEXT);
CREATE VIEW counter_track AS SELECT id, name, type, description, unit FROM track WHERE type LIKE '%counter_track';
CREATE VIEW cpu_counter_track AS SELECT id, name, type, description, unit, cpu FROM track WHERE type = 'cpu_counter_track';
CREATE VIEW gpu_counter_track AS SELECT id, name, type, description, unit, gpu_id FROM track WHERE type = 'gpu_counter_track';
CREATE VIEW process_counter_track AS
  SELECT id, name, type, description, unit, upid FROM track WHERE type = 'process_counter_track';
CREATE VIEW thread_counter_track AS
  SELECT id, name, type, description, unit, utid FROM track WHERE type = 'thread_counter_track';
CREATE VIEW thread_track AS SELECT id, name, type, utid FROM track WHERE type = 'thread_track';
CREATE VIEW process_track AS SELECT id, name, type, upid FROM track WHERE type = 'process_track';
CREATE VIEW gpu_track AS SELECT id, name, type, description, scope FROM track WHERE type = 'gpu_track';

CREATE TABLE counter(id INTEGER PRIMARY KEY, ts INTEGER NOT NULL, track_id INTEGER NOT NULL, value REAL);
CREATE INDEX counter_track_ts ON counter(track_id, ts);
-- The device's GPU counter groups (GpuCounterDescriptor.GpuCounterGroup numbers) of gpu counter tracks.
CREATE TABLE gpu_counter_group(id INTEGER PRIMARY KEY, group_id INTEGER NOT NULL, track_id INTEGER NOT NULL);

CREATE TABLE slice(
  id INTEGER PRIMARY KEY, ts INTEGER NOT NULL, dur INTEGER NOT NULL, track_id INTEGER NOT NULL, category TEXT,
  name TEXT, depth INTEGER NOT NULL, stack_id INTEGER, parent_id INTEGER, arg_set_id INTEGER);
CREATE INDEX slice_track_ts ON slice(track_id, ts);
CREATE VIEW slices AS SELECT * FROM slice;
CREATE TABLE flow(id INTEGER PRIMARY KEY, slice_out INTEGER NOT NULL, slice_in INTEGER NOT NULL);
CREATE TABLE args(
  id INTEGER PRIMARY KEY, arg_set_id INTEGER NOT NULL, key TEXT, int_value INTEGER, string_value TEXT,
  real_value REAL,
  display_value TEXT GENERATED ALWAYS AS (COALESCE(string_value, CAST(int_value AS TEXT), CAST(real_value AS TEXT))));
CREATE INDEX args_arg_set_id ON args(arg_set_id);

-- FrameTimeline: the slices of the "Actual Timeline" process tracks, with their jank.
CREATE TABLE __intrinsic_actual_frame_timeline_slice(
  id INTEGER PRIMARY KEY,
  jank_tag TEXT,            -- 'No Jank', 'Self Jank', 'Other Jank', 'Dropped Frame', 'Buffer Stuffing', ...
  jank_severity_type TEXT); -- 'None', 'Partial', 'Full'
CREATE VIEW actual_frame_timeline_slice AS
  SELECT s.id, s.ts, s.dur, s.track_id, s.name, s.depth, e.jank_tag, e.jank_severity_type
  FROM slice s JOIN __intrinsic_actual_frame_timeline_slice e USING (id);

-- Graphics frame events; name is the event ('Dequeue', 'Queue', 'AcquireFenceSignaled', 'Latch',
-- 'PresentFenceSignaled'); the three durations are set on PresentFenceSignaled rows.
CREATE TABLE __intrinsic_frame_slice(
  id INTEGER PRIMARY KEY, frame_number INTEGER, queue_to_acquire_time INTEGER, acquire_to_latch_time INTEGER,
  latch_to_present_time INTEGER);
CREATE VIEW frame_slice AS
  SELECT s.id, s.ts, s.dur, s.track_id, s.name, s.depth, e.frame_number, t.name AS layer_name,
    e.queue_to_acquire_time, e.acquire_to_latch_time, e.latch_to_present_time
  FROM slice s JOIN __intrinsic_frame_slice e USING (id) JOIN track t ON t.id = s.track_id;

CREATE TABLE ftrace_event(id INTEGER PRIMARY KEY, ts INTEGER NOT NULL, name TEXT);
